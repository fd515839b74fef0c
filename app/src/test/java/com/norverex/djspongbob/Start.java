/*
 * parse turns one command line into an Intent word by word, and run feeds each parsed line to a
 * ServiceHost, prints the broadcasts that line caused and clears them, so each line's output
 * stands alone.
 */
package com.norverex.djspongbob;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start outside the tests (see README): each `am startservice`-style line of the system
 * property "am" (lines separated by ';') goes to its service, and so does each intent that the app
 * starts in turn; the local broadcasts whose actions the property "listen" names (separated by ',')
 * are printed with their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Intent parse(String line) {
        Intent intent = new Intent();
        // For example "am startservice -n pkg/.Svc -a X --ez K true" sets the component, the
        // action X and the boolean extra K; each flag consumes the words after it through ++i, and
        // unknown words are skipped.
        String[] words = line.trim().split("\\s+");
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                case "-n": intent.setComponent(ComponentName.unflattenFromString(words[++i])); break;
                case "-a": intent.setAction(words[++i]); break;
                case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                case "--ei": intent.putExtra(words[++i], Integer.parseInt(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.parseLong(words[++i])); break;
                default: // am, startservice, start-foreground-service
            }
        }
        return intent;
    }

    @Test
    public void run() {
        // With no "listen" property the filter gets a single empty action.
        ServiceHost host = new ServiceHost(System.getProperty("listen", "").split(","));
        for (String line : System.getProperty("am", "").split(";")) {
            System.out.println("> " + line.trim());
            host.start(parse(line));
            for (Intent broadcast : host.broadcasts) {
                System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
            }
            // Clearing keeps the next line's printout to its own broadcasts.
            host.broadcasts.clear();
        }
    }
}
