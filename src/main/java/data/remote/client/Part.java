package data.remote.client;

// A simple class used to contain Part data.
public class Part
{
    /**
     * Plain holder with no validation. The text fields start null and price starts at 0.0 until
     * set, and any double is accepted as a price.
     */
    private String partNumber;
    private String partLocation;
    private String partDescription;

    private double price;

    // Setter for the Part's description.
    public void setPartDescription(String partDescription)
    {
        this.partDescription = partDescription;
    }

    // Getter for the Part's description.
    public String getPartDescription()
    {
        return this.partDescription;
    }

    // Setter for the part number
    public void setPartNumber(String pn)
    {
        this.partNumber = pn;
    }

    // Getter for the part number.
    public String getPartNumber()
    {
        return this.partNumber;
    }

    // Getter for the part price.
    public double getPrice()
    {
        return price;
    }

    // Setter for the part's location in the warehouse.
    public void setPartLocation(String partLocation)
    {
        this.partLocation = partLocation;
    }

    // Getter for the part's location in the warehouse.
    public String getPartLocation()
    {
        return this.partLocation;
    }

    // Setter for the part price.
    public void setPrice(double price)
    {
        this.price = price;
    }

    // Accepts a price adjustment; it is not applied.
    public void setPriceAdjustment(double adjustment)
    {
    }
}
