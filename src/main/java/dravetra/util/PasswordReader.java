package dravetra.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class PasswordReader {

    // Reads without echo from the console; with no console (standard input piped), reads one line.
    public String getPassword(String prompt) throws IOException
    {
        Console console = System.console();
        if (console!=null) {
            char[] password = console.readPassword("%s: ",prompt);
            return password==null ? null : new String(password);
        }
        System.err.print(prompt + ": ");
        return new BufferedReader(new InputStreamReader(System.in)).readLine();
    }
}
