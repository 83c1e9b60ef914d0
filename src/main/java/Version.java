/*
 * Debug output: debug prints "category: text" to standard error when the system property debug
 * names the category in its comma list, or is "all".
 */
import java.util.Arrays;

public class Version {

    static void debug(String category, String text) {
	String categories = System.getProperty("debug", "");
	if (categories.equals("all") || Arrays.asList(categories.split(",")).contains(category)) {
	    System.err.println(category + ": " + text);
	}
    }
}
