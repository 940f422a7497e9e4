/*
 * Stand-in for markup.parser.ParseException2, of an outside HTML text-cutting library that no registry serves:
 * a marker or element that the page does not hold.
 */
package markup.parser;

public class ParseException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException2(String message) {
        super(message);
    }
}
