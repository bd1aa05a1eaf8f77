package defpackage;

public class TAG {
    /**
     * Public static value kept as given; its meaning is not shown here.
     */
    public static String TAG = "1422";
    public static int ds = 2;
}
