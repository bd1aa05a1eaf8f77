package defpackage;

public class TAG {
    /**
     * Not read anywhere in the client.
     */
    public static String TAG = "1422";
    public static int resourceCount = 2;
}
