package data.remote.client;

// A simple class used to contain Part data.
public class Part
{
    /**
     * Plain holder with no validation. The text fields start null and countedQuantity starts at
     * 0.0 until set, and any double is accepted as a counted quantity.
     */
    private String partNumber;
    private String partLocation;
    private String partDescription;

    private double countedQuantity;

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

    // Getter for the part's counted quantity.
    public double getCountedQuantity()
    {
        return countedQuantity;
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

    // Setter for the part's counted quantity.
    public void setCountedQuantity(double countedQuantity)
    {
        this.countedQuantity = countedQuantity;
    }

    // Accepts the part's decimal quantity; it is not stored.
    public void setDecimalQuantity(double decimalQuantity)
    {
    }
}
