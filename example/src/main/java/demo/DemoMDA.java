package demo;

/**
 * The example application's constants: each static field takes the value of demo.FIELD.
 */
public class DemoMDA {
    public static Integer PAGE_SIZE = 0;
    public static int TIMEOUT = 0;
    public static String TITLE = "unset";
}
