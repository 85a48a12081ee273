/*
 * Exposes the GNU getopt parser under this package, passing every argument unchanged.
 */
package dravetra.util;

import gnu.getopt.Getopt;

public class GetOpt extends Getopt {

    public GetOpt(String progname,String[] args,String optstring,LongOpt[] longOpts)
    {
        super(progname,args,optstring,longOpts);
    }
}
