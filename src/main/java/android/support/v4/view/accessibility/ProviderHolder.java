package android.support.v4.view.accessibility;

/**
 * Utility class for managing the information of an accessibility provider.
 */
public class ProviderHolder {

    /**
     * The virtual view id for the host view
     */
    public static final int HOST_VIEW_ID = -1;

    /**
     * Stored as given, without a null check, and returned unchanged by getProvider.
     */
    private final Object provider;

    public ProviderHolder(Object provider) {
        this.provider = provider;
    }

    public Object getProvider() {
        return provider;
    }


}
