/*
 * The medium's name, which replaces "CD-R(W)" in INFO text; set with the system property medium.
 */
public class Mode {
    static String medium = System.getProperty("medium", "CD-R(W)");
}
