/*
 * Checks TaxCodeGenerator in both directions. buildTaxCode turns letters, sex, a date and a
 * municipality code into a code, and parseTaxCode splits a code back into its parts. It also
 * checks generateTaxCodeByCity, which looks the municipality up by name in the shipped list. Dates
 * are built and compared at day precision through date and dayOf, so the time of day never enters
 * an equality check. Robolectric supplies the application Context that parsing and the name lookup
 * need.
 */
package app.taxcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.taxcode.exceptions.TaxCodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TaxCodeGeneratorTest {
    private final TaxCodeGenerator generator = new TaxCodeGenerator();

    /**
     * Calendar months count from 0, hence month - 1. clear() zeroes the time of day first, so two
     * calls for the same day give equal Dates.
     */
    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /**
     * Passes city as the municipality code and fixes the other two fields, so each case varies
     * only surname, name, sex and date.
     */
    private String code(String surname, String name, char sex, Date birthday, String city) {
        return generator.buildTaxCode(surname, name, sex, birthday, new Municipality("X", "XX", city));
    }

    /** Surname block first (first three consonants), then name (1st, 3rd, 4th of four or more, all of
     *  three); spaces dropped, short names take vowels then X; women's day + 40; check letter last. */
    @Test
    public void lettersDateAndCheckCharacter() {
        assertEquals("RSSMRA80A01H501U", code("Rossi", "Mario", 'M', date(1980, 1, 1), "H501"));
        assertEquals("BNCFNC75H15F205R", code("Bianchi", "Francesco", 'M', date(1975, 6, 15), "F205"));
        // "Fo" has one consonant and one vowel, so F, O and a padding X give FOX. "Ugo" has only
        // G, then its vowels U and O, giving GUO.
        assertEquals("FOXGUO90T31H501Q", code("Fo", "Ugo", 'M', date(1990, 12, 31), "H501"));
        // Anna is female, so her day 5 plus 40 gives 45 after the month letter C.
        assertEquals("VRDNNA85C45H501D", code("Verdi", "Anna", 'F', date(1985, 3, 5), "H501"));
        assertEquals("OEALAX01R65A182P", code("Oea", "Al", 'F', date(2001, 10, 25), "A182"));
        // "Rossella" has four consonants R, S, S, L, so the 1st, 3rd and 4th give RSL. "De Luca"
        // loses its space and gives DLC.
        assertEquals("DLCRSL80A41H501D", code("De Luca", "Rossella", 'F', date(1980, 1, 1), "H501"));
        assertEquals("AIXCRL99L09L219S", code("Ai", "Carlo", 'M', date(1999, 7, 9), "L219"));
        assertEquals("AIXEXX99L49L219B", code("Ai", "E", 'F', date(1999, 7, 9), "L219"));
    }

    @Test
    public void monthLetters() {
        String letters = "";
        // Index 8 is the month letter, after three surname letters, three name letters and two
        // year digits; for January 1980 that is the A in RSSMRA80A.
        for (int month = 1; month <= 12; month++)
            letters += code("Rossi", "Mario", 'M', date(1980, month, 1), "H501").charAt(8);
        assertEquals("ABCDEHLMPRST", letters);
    }

    /** Parsing reads back sex, date (women's day less 40), municipality, surname and name blocks;
     *  the calculator finds the municipality by name in the shipped list (raw 0x7f100000). */
    @Test
    public void parseBackAndMunicipalityList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Arrays.asList(MunicipalityRepository.getNames(context, true)).contains("ROMA"));

        // The result is positional: sex at 0, birth date at 1, the Municipality at 2, then the
        // surname and name blocks at 3 and 4.
        Object[] male = TaxCodeGenerator.parseTaxCode(context, "RSSMRA80A01H501U");
        assertEquals('M', male[0]);
        assertEquals(date(1980, 1, 1), dayOf((Date) male[1]));
        assertEquals("H501", ((Municipality) male[2]).getCode());
        assertArrayEquals(new Object[] {"RSS", "MRA"}, Arrays.copyOfRange(male, 3, 5));

        Object[] female = TaxCodeGenerator.parseTaxCode(context, "VRDNNA85C45H501D");
        assertEquals('F', female[0]);
        assertEquals(date(1985, 3, 5), dayOf((Date) female[1]));
        // a code of this year's two digits (a newborn's) is of this year
        Date newborn = date(Calendar.getInstance().get(Calendar.YEAR), 1, 1);
        // Builds a code for 1 January of the current year and checks that its two year digits
        // parse back to this year rather than to a century earlier.
        assertEquals(newborn, dayOf((Date) TaxCodeGenerator.parseTaxCode(context, code("Rossi", "Mario", 'M', newborn, "H501"))[1]));

        // Lower-case "roma" yields the same code as building with H501 directly, so the name
        // lookup does not depend on case here.
        assertEquals("RSSMRA80A01H501U", generator.generateTaxCodeByCity(context, "Rossi", "Mario", 'M', date(1980, 1, 1), "roma"));
        try {
            generator.generateTaxCodeByCity(context, "Rossi", "Mario", 'M', date(1980, 1, 1), "Atlantide");
            // Reached only if no TaxCodeException is thrown for a name that is not in the list.
            fail();
        } catch (TaxCodeException expected) {
        }
    }

    /**
     * Rebuilds the date from its year, month and day, so any time of day left by parseTaxCode is
     * dropped before comparing.
     */
    private static Date dayOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return date(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
