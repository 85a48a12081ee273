/*
 * Command-line tool and builder for new signing keys. server(version) rejects non-positive
 * versions, and build generates a Secp256k1 key pair tagged with that version. main parses long
 * options into the shared options map. For --server with --version it prints the credential,
 * Seed-encrypted when --passwd supplies a non-empty password, and then the public key.
 */
package dravetra.safestamp.v4;

import dravetra.crypto.Seed;
import dravetra.crypto.v4.ECC_KeyGen;
import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.Convert;
import dravetra.util.GetOpt;
import dravetra.util.LongOpt;
import dravetra.util.PasswordReader;

import java.util.HashMap;
import java.util.Map;

public class SafestampKeyBuilder {
	
	public enum Opt {
		help,
		server,
		version,
		passwd
	}
	
	private int version = -1;
		
	protected SafestampKeyBuilder(int version) throws SafestampException {
		this.version = version;
		
		if (version <= 0) {
			throw new SafestampException(SafestampError.INVALID_ARG, SafestampMessage.key_version_is_not_positive);
		}
	}

	public static SafestampKeyBuilder server(int version) throws SafestampException {
		return new SafestampKeyBuilder(version);
	}
	
	public SafestampKey build() throws SafestampException {
		try {
			ECC_KeyPair keyPair = ECC_KeyGen.generateKeyPair("Secp256k1");
			// The version is narrowed to a short before it is stored in the key pair.
			keyPair.version((short)this.version);
			
			return new SafestampKey(keyPair);
		} catch (Exception e) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.key_derivation_failed, e);
		}
	}
	
	/**
	 * Filled by main; an option with no argument maps to null, so presence is tested with
	 * containsKey rather than get.
	 */
	private static Map<Opt, String> options = new HashMap<Opt, String>();
	
	private static LongOpt[] buildOptions() {
		// The array order must match the indexes GetOpt reports through getLongind, and the names
		// must match Opt constants because main converts them back with Opt.valueOf.
		LongOpt[] options = new LongOpt[Opt.values().length];
		
		int i = 0;
		options[i++] = new LongOpt(Opt.help.name(), LongOpt.NO_ARGUMENT, null, 'h');
		options[i++] = new LongOpt(Opt.server.name(), LongOpt.NO_ARGUMENT, null, 'W');
		options[i++] = new LongOpt(Opt.version.name(), LongOpt.REQUIRED_ARGUMENT, null, 'W'); 
		options[i++] = new LongOpt(Opt.passwd.name(), LongOpt.NO_ARGUMENT, null, 'W');
		
		return options;
	}
	
	public static void usage() { 
		System.out.println("");
		System.out.println("Usage: java dravetra.safestamp.v4.SafestampKeyBuilder [options]");
		System.out.println(" where options are:");
		System.out.println("\t--help, -h                            Show this usage");
		System.out.println("\t--server                              Create credential (w/ --version option)");
		System.out.println("");
		System.out.println("\t--version=<Number>                    Credential version");
		System.out.println("\t--passwd                              Encrypt credential");
		System.out.println("");
		
		return;									
	}
	
	public static void main(String[] args) throws Exception {
		String opt = "hW;";
		LongOpt[] longOpts = buildOptions();
		
		GetOpt g = new GetOpt("main", args, opt, longOpts);
		
		int c;
		while((c = g.getopt()) != -1) { 
			switch(c) { 
				case 'W':
					// Every long option reports 'W', so the option index is used to recover which
					// one was given.
					options.put(Opt.valueOf(longOpts[g.getLongind()].getName()),
							g.getOptarg());
					break;
					
				case 'h':
				default:						
					options.put(Opt.help, null); 
					break;
			}	
		}
		
		// Any unknown or -h option, or an empty command line, shows only the usage text.
		if (options.containsKey(Opt.help) || options.size() == 0) {
			usage();
			return;
		}
		
		if (options.containsKey(Opt.server)) {
			if (options.containsKey(Opt.version) == false) {
				usage();
				return;
			}
			
			// A non-numeric version lets NumberFormatException leave main.
			int version = Integer.parseInt(options.get(Opt.version));	
			
			String keyPasswd = null;
			
			if (options.containsKey(Opt.passwd)) {
				PasswordReader r = new PasswordReader();		
				keyPasswd = r.getPassword("Password");
				
				// An empty password is treated as no password, so the credential is printed
				// unencrypted.
				if (keyPasswd != null && keyPasswd.length() == 0) {
					keyPasswd = null;
				}
			}
			
			SafestampKey key = SafestampKeyBuilder.server(version).build();
			
			if (keyPasswd != null) {
				Seed seed = new Seed(keyPasswd.getBytes());
				
				byte[] credential = Convert.unhexify(key.toString());
				
				// These encrypted bytes are what SafestampServer.setCredential expects, together
				// with the same password.
				credential = seed.encrypt(credential, 0, credential.length);
		
				System.out.println(String.format("Credential: %s\n", Convert.hexify(credential, 0, credential.length)));
			}
			else {
				System.out.println(String.format("Credential: %s\n", key.toString()));
			}
			
			System.out.println(String.format("PublicKey: %s\n", key.getPublicKey()));
		}
		
		System.exit(0);
	}
}
