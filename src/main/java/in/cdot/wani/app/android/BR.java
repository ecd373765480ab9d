package in.cdot.wani.app.android;

/** Ids of the data binding variables of this module. */
public class BR {
    public static final int _all = 0;
    public static final int certificate = 1;
}
