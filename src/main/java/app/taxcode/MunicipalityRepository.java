/*
 * Loads municipalities from a raw resource and caches them in static fields shared by every
 * caller. getMunicipalities loads on first use or whenever refresh is true. loadMunicipalities
 * fills both the Municipality list and a parallel list of names, and getNames forces a load before
 * reading that names list, so both lists come from the same pass.
 */
package app.taxcode;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public abstract class MunicipalityRepository {
    private static List municipalities = null;

    private static List municipalityNames = null;

    /**
     * Must call getMunicipalities first, because municipalityNames stays null until a load has
     * run.
     */
    public static String[] getNames(Context context, boolean refresh) {
        getMunicipalities(context, refresh);
        String[] municipalityNamesArray = new String[municipalityNames.size()];
        municipalityNamesArray = (String[]) municipalityNames.toArray(municipalityNamesArray);
        return municipalityNamesArray;
    }

    public static List getMunicipalities(Context context, boolean refresh) {
        if (municipalities == null || refresh) {
            municipalities = loadMunicipalities(context);
        }
        return municipalities;
    }

    private static List loadMunicipalities(Context context) {
        // raw resource with one "name;province;code" entry per line
        InputStream municipalitiesStream = context.getResources().openRawResource(2131755008);
        BufferedReader br = new BufferedReader(new InputStreamReader(municipalitiesStream));

        List municipalities = new ArrayList();
        // The names list is replaced at the start of each load, so it ends up empty rather than
        // stale if the first read fails.
        municipalityNames = new ArrayList();
        String line = null;
        try {
            line = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();

            return municipalities;
        }

        String name = null;
        String province = null;
        String code = null;
        while (line != null) {
            try {
                // StringTokenizer skips empty fields, so "a;;b;c" yields name a, province b, code
                // c. A line with fewer than three tokens makes nextToken throw
                // NoSuchElementException, which is not caught here, and tokens after the third are
                // ignored.
                StringTokenizer tokenizer = new StringTokenizer(line, ";");
                name = tokenizer.nextToken();
                province = tokenizer.nextToken();
                code = tokenizer.nextToken();

                municipalities.add(new Municipality(name, province, code));
                municipalityNames.add(name);

                // The next line is read only after the current entry is stored, so a read failure
                // stops the loop with every fully parsed line already kept.
                line = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return municipalities;
    }
}
