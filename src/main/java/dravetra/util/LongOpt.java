/*
 * Subclasses gnu.getopt.LongOpt so callers can import it from this package.
 */
package dravetra.util;

public class LongOpt extends gnu.getopt.LongOpt {

    public LongOpt(String name,int hasArg,StringBuffer flag,int val) throws IllegalArgumentException
    {
        super(name,hasArg,flag,val);
    }
}
