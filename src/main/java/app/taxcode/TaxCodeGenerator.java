/*
 * Turns personal data into a code and reads codes back into their parts. generateTaxCodeByCity
 * finds a Municipality by name in the list cached by MunicipalityRepository and passes it to
 * buildTaxCode. buildTaxCode derives the letter groups from consonants and vowels, encodes birth
 * date and sex, appends the municipality code, and adds a check letter computed from weighted sums
 * over the first 15 characters. parseTaxCode works the other way, decoding sex, date and
 * municipality from fixed positions and looking the code up in the same cached list. The class
 * keeps no fields, so the repository cache is the only shared state.
 */
package app.taxcode;

import android.content.Context;

import app.taxcode.exceptions.TaxCodeException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds and parses 16-character codes: three surname letters, three name letters, two year
 * digits, a month letter, two day digits, a four-character place code and a check letter.
 */
public class TaxCodeGenerator {

    /**
     * Lowercases the input and keeps every character that is not a, e, i, o or u, so digits,
     * apostrophes, 'y' and accented letters all count as consonants; "Pasta" gives "pst". The
     * result is lowercase even when the input is uppercase.
     */
    private String removeVowels(String target) {
        char[] chars = target.toLowerCase().toCharArray();
        String returnValue = "";
        for (char character : chars) {
            if (character != 'a' && character != 'e' && character != 'i'
                    && character != 'o' && character != 'u')
                returnValue += character;
        }

        return returnValue;
    }

    /**
     * Expects at least 15 characters. Returns {sex, birthday, municipality or null, chars 0-2
     * (surname), chars 3-5 (name)}.
     */
    public static Object[] parseTaxCode(Context context ,String code) {
        // Sex defaults to male. A day field above 31 marks a female code whose day had 40 added,
        // so "45" becomes F with day 5. Non-digits at positions 9-10 or 6-7 make parseInt throw
        // NumberFormatException.
        Character sex = new Character('M');

        int day = Integer.parseInt(code.substring(9, 11));
        if (day > 31) {
            sex = new Character('F');
            day -= 40;
        }

        int month = 0;
        // Maps the month letter at position 8 to Calendar's zero-based month: A, B, C, D, E, H, L,
        // M, P, R, S, T give 0 to 11. Any other letter matches no case and leaves month at 0,
        // January.
        switch (code.substring(8, 9).toLowerCase().charAt(0)) {
            case 'a':
                month = 0;
                break;
            case 'b':
                month = 1;
                break;
            case 'c':
                month = 2;
                break;
            case 'd':
                month = 3;
                break;
            case 'e':
                month = 4;
                break;
            case 'h':
                month = 5;
                break;
            case 'l':
                month = 6;
                break;
            case 'm':
                month = 7;
                break;
            case 'p':
                month = 8;
                break;
            case 'r':
                month = 9;
                break;
            case 's':
                month = 10;
                break;
            case 't':
                month = 11;
                break;
        }

        // The two-digit year is resolved against the current year's last two digits. If the
        // current year ends in 25, then 30 gives 1930, and 10, 24 or 25 gives 2010, 2024 or 2025.
        int currentYear = Integer.parseInt(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(2, 4));
        int year = Integer.parseInt(code.substring(6, 8));
        if (year > currentYear) {
            year += 1900;
        } else {
            year += 2000;
        }

        // getInstance starts from the current moment and set changes only year, month and day, so
        // the Date keeps the current time of day. The default calendar is lenient, so an
        // out-of-range day rolls over; for example, day 30 with month 1 (February) lands in March.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        Date birthday = calendar.getTime();

        // Characters 11 to 14 hold the municipality code, and a code shorter than 15 characters
        // throws StringIndexOutOfBoundsException here or at an earlier substring. The check letter
        // at position 15 is never read or verified.
        String municipalityCode = code.substring(11, 15);

        // city is reset to null after each entry that does not match, so it is non-null after the
        // loop only when a code matched, ignoring case, with the first match winning. The list
        // comes from the cache and is loaded on the first call.
        Municipality city = null;
        for (Iterator iterator = MunicipalityRepository.getMunicipalities(context, false).iterator(); iterator.hasNext();) {
            city = (Municipality) iterator.next();
            if (city.getCode().equalsIgnoreCase(municipalityCode)) {
                break;
            }
            city = null;
        }

        // The elements are Character, Date, Municipality (possibly null), String and String, so
        // callers must cast by position.
        return new Object[] {
                sex, birthday, city, code.substring(0, 3), code.substring(3, 6)
        };
    }

    /**
     * Counterpart of removeVowels: keeps only a, e, i, o and u, lowercased and in their original
     * order, so "Pasta" gives "aa".
     */
    private String keepVowels(String target) {
        char[] chars = target.toLowerCase().toCharArray();
        String returnValue = "";
        for (char character : chars) {
            if (character == 'a' || character == 'e' || character == 'i'
                    || character == 'o' || character == 'u')
                returnValue += character;
        }

        return returnValue;
    }

    /**
     * Builds the code from the first cached municipality whose name equals municipalityName
     * ignoring case, and throws TaxCodeException when no name matches.
     */
    public String generateTaxCodeByCity(Context context, String surname,
                                        String firstname, char sex, Date birthday, String municipalityName)
            throws TaxCodeException {

        List municipalities = MunicipalityRepository.getMunicipalities(context, false);
        // found counts the entries passed before the match, so it ends as the index of the match.
        // With no match it equals the list size, for example 3 for a three-entry list or 0 for an
        // empty one, and both cases reach the throw.
        int found = 0;
        for (Iterator iterator = municipalities.iterator(); iterator.hasNext();) {
            if (((Municipality) iterator.next()).getName().equalsIgnoreCase(
                    municipalityName)) {
                break;
            }
            found++;
        }

        if (found == municipalities.size())
            throw new TaxCodeException();

        return buildTaxCode(surname, firstname, sex, birthday, (Municipality) municipalities.get(found));
    }

    /**
     * Joins surname letters, name letters, the date part and the city code, then appends a check
     * letter. city must be non-null.
     */
    public String buildTaxCode(String surname, String name, char sex,
                               Date birthday, Municipality city) {
        // Lookup table that turns the check remainder 0 to 25 into a letter, with 0 giving 'a' and
        // 25 giving 'z'.
        char[] alphabet = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
                'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
                'v', 'w', 'x', 'y', 'z' };

        String surnameCode = "";
        String firstnameCode = "";
        String dateTaxCode = "";
        String taxCode = "";
        // Spaces are removed before the split into consonants and vowels, so "De Pasta" is treated
        // as "DEPASTA". Uppercasing here does not affect the split, because both helpers lowercase
        // again.
        String firstnameFreeFromWhiteSpaces = name.replace(" ", "");
        String firstname = firstnameFreeFromWhiteSpaces.toUpperCase();
        String surnameFreeFromWhiteSpaces = surname.replace(" ", "");
        String upperSurname = surnameFreeFromWhiteSpaces.toUpperCase();
        // The fixed dd/MM/yyyy layout lets later steps slice by position: day at 0-1, month at 3-4
        // and the last two year digits at 8-9. SimpleDateFormat uses the default time zone here.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String birthdayString = sdf.format(birthday);

        String firstnameConsonants = removeVowels(firstname);
        String firstnameVowels = keepVowels(firstname);
        // Builds the three name letters, always with consonants before vowels. One consonant takes
        // up to two vowels padded with x ("Ugo" has consonant g and vowels uo, giving "guo"). Two
        // consonants add the first vowel or an x. With no consonants, up to three vowels are used,
        // padded with x, and an empty name gives "xxx".
        switch (firstnameConsonants.length()) {
            case 0:
                switch (firstnameVowels.length()) {
                    case 0:
                        firstnameCode += "xxx";
                        break;
                    case 1:
                        firstnameCode += firstnameVowels + "xx";
                        break;
                    case 2:
                        firstnameCode += firstnameVowels + "x";
                        break;
                    default:
                        firstnameCode += firstnameVowels.substring(0, 3);
                        break;
                }
                break;
            case 1:
                if (firstnameVowels.length() == 1) {
                    firstnameCode += firstnameConsonants + firstnameVowels + "x";
                } else {
                    firstnameCode += firstnameConsonants
                            + (firstnameVowels + "xx").substring(0, 2);
                }
                break;
            case 2:
                if (firstnameVowels.length() > 0) {
                    firstnameCode += firstnameConsonants + firstnameVowels.substring(0, 1);
                } else {
                    firstnameCode += firstnameConsonants + "x";
                }
                break;
            default:
                // Four or more consonants take the 1st, 3rd and 4th ("bcdf" gives "bdf"); three
                // are taken as they are.
                firstnameCode += firstnameConsonants.length() > 3 ? firstnameConsonants.substring(0, 1) + firstnameConsonants.substring(2, 4) : firstnameConsonants;
                break;
        }

        String surnameConsonants = removeVowels(upperSurname);
        String surnameVowels = keepVowels(upperSurname);
        // Surname letters follow the name rules for up to three consonants. With four or more, the
        // first three are kept, whereas the name rule drops the second. "Pasta" has consonants
        // "pst" and gives "pst".
        switch (surnameConsonants.length()) {
            case 0:
                switch (surnameVowels.length()) {
                    case 0:
                        surnameCode += "xxx";
                        break;
                    case 1:
                        surnameCode += surnameVowels + "xx";
                        break;
                    case 2:
                        surnameCode += surnameVowels + "x";
                        break;
                    default:
                        surnameCode += surnameVowels.substring(0, 3);
                        break;
                }
                break;
            case 1:
                if (surnameVowels.length() == 1) {
                    surnameCode += surnameConsonants + surnameVowels + "x";
                } else {
                    surnameCode += surnameConsonants + (surnameVowels + "xx").substring(0, 2);
                }
                break;
            case 2:
                if (surnameVowels.length() > 0) {
                    surnameCode += surnameConsonants + surnameVowels.substring(0, 1);
                } else {
                    surnameCode += surnameConsonants + "x";
                }
                break;
            case 3:
                surnameCode += surnameConsonants;
                break;
            default:
                // With four or more consonants, the first three are taken.
                surnameCode += surnameConsonants.substring(0, 3);
                break;
        }

        // Takes the last two year digits from positions 8-9, so a year ending in 87 gives "87".
        dateTaxCode += birthdayString.substring(8, 10);
        // A leading '0' in the month means months 1 to 9, read from the single digit at position
        // 4; otherwise the two digits at 3-4 give 10 to 12. The letters A B C D E H L M P R S T
        // are the same table parseTaxCode decodes.
        if (birthdayString.charAt(3) == '0') {
            switch (Integer.parseInt(birthdayString.substring(4, 5))) {
                case 1:
                    dateTaxCode += "A";
                    break;
                case 2:
                    dateTaxCode += "B";
                    break;
                case 3:
                    dateTaxCode += "C";
                    break;
                case 4:
                    dateTaxCode += "D";
                    break;
                case 5:
                    dateTaxCode += "E";
                    break;
                case 6:
                    dateTaxCode += "H";
                    break;
                case 7:
                    dateTaxCode += "L";
                    break;
                case 8:
                    dateTaxCode += "M";
                    break;
                case 9:
                    dateTaxCode += "P";
                    break;
            }
        } else {
            switch (Integer.parseInt(birthdayString.substring(3, 5))) {
                case 10:
                    dateTaxCode += "R";
                    break;
                case 11:
                    dateTaxCode += "S";
                    break;
                case 12:
                    dateTaxCode += "T";
                    break;
            }
        }

        // Only an uppercase 'M' takes the male branch, which zero-pads the day to two digits (5
        // gives "05"). Any other char, including 'm', adds 40, so 5 gives "45", and days 1-31
        // always become two digits from 41 to 71.
        int day = Integer.parseInt(birthdayString.substring(0, 2));
        if (sex == 'M') {
            if (day < 10) {
                dateTaxCode += "0" + day;
            } else {
                dateTaxCode += day;
            }
        } else {
            day += 40;
            dateTaxCode += Integer.toString(day);
        }

        // The joined length is 3 + 3 + 2 + 1 + 2 plus the city code, so 15 with a four-character
        // code; the loops below read indices up to 14 and need at least that many. Uppercasing
        // turns the lowercase helper output and the x padding into the uppercase letters the
        // weight tables match.
        taxCode = surnameCode + firstnameCode + dateTaxCode + city.getCode();
        taxCode = taxCode.toUpperCase();

        // Sums weights for the characters at 0-based indices 1, 3, 5, 7, 9, 11 and 13. A digit
        // counts its own value and a letter its alphabet position from A = 0 to Z = 25, so 'S'
        // adds 18 and '7' adds 7. A character outside 0-9 and A-Z matches no case and adds
        // nothing.
        int oddSum = 0;
        char character = ' ';
        for (int i = 1; i <= 13; i += 2) {
            character = taxCode.charAt(i);
            switch (character) {
                case '0':
                    break;
                case '1':
                    oddSum += 1;
                    break;
                case '2':
                    oddSum += 2;
                    break;
                case '3':
                    oddSum += 3;
                    break;
                case '4':
                    oddSum += 4;
                    break;
                case '5':
                    oddSum += 5;
                    break;
                case '6':
                    oddSum += 6;
                    break;
                case '7':
                    oddSum += 7;
                    break;
                case '8':
                    oddSum += 8;
                    break;
                case '9':
                    oddSum += 9;
                    break;
                case 'A':
                    oddSum += 0;
                    break;
                case 'B':
                    oddSum += 1;
                    break;
                case 'C':
                    oddSum += 2;
                    break;
                case 'D':
                    oddSum += 3;
                    break;
                case 'E':
                    oddSum += 4;
                    break;
                case 'F':
                    oddSum += 5;
                    break;
                case 'G':
                    oddSum += 6;
                    break;
                case 'H':
                    oddSum += 7;
                    break;
                case 'I':
                    oddSum += 8;
                    break;
                case 'J':
                    oddSum += 9;
                    break;
                case 'K':
                    oddSum += 10;
                    break;
                case 'L':
                    oddSum += 11;
                    break;
                case 'M':
                    oddSum += 12;
                    break;
                case 'N':
                    oddSum += 13;
                    break;
                case 'O':
                    oddSum += 14;
                    break;
                case 'P':
                    oddSum += 15;
                    break;
                case 'Q':
                    oddSum += 16;
                    break;
                case 'R':
                    oddSum += 17;
                    break;
                case 'S':
                    oddSum += 18;
                    break;
                case 'T':
                    oddSum += 19;
                    break;
                case 'U':
                    oddSum += 20;
                    break;
                case 'V':
                    oddSum += 21;
                    break;
                case 'W':
                    oddSum += 22;
                    break;
                case 'X':
                    oddSum += 23;
                    break;
                case 'Y':
                    oddSum += 24;
                    break;
                case 'Z':
                    oddSum += 25;
                    break;
            }
        }

        // Sums a different weight table over indices 0, 2, 4, 6, 8, 10, 12 and 14, eight
        // characters in all. Each digit shares the weight of the letter in the same place counting
        // from A, so 0 and A both add 1 and 9 and J both add 21. Unmatched characters add nothing
        // here too.
        int evenSum = 0;
        for (int i = 0; i <= 14; i += 2) {
            character = taxCode.charAt(i);
            switch (character) {
                case '0':
                    evenSum += 1;
                    break;
                case '1':
                    evenSum += 0;
                    break;
                case '2':
                    evenSum += 5;
                    break;
                case '3':
                    evenSum += 7;
                    break;
                case '4':
                    evenSum += 9;
                    break;
                case '5':
                    evenSum += 13;
                    break;
                case '6':
                    evenSum += 15;
                    break;
                case '7':
                    evenSum += 17;
                    break;
                case '8':
                    evenSum += 19;
                    break;
                case '9':
                    evenSum += 21;
                    break;
                case 'A':
                    evenSum += 1;
                    break;
                case 'B':
                    evenSum += 0;
                    break;
                case 'C':
                    evenSum += 5;
                    break;
                case 'D':
                    evenSum += 7;
                    break;
                case 'E':
                    evenSum += 9;
                    break;
                case 'F':
                    evenSum += 13;
                    break;
                case 'G':
                    evenSum += 15;
                    break;
                case 'H':
                    evenSum += 17;
                    break;
                case 'I':
                    evenSum += 19;
                    break;
                case 'J':
                    evenSum += 21;
                    break;
                case 'K':
                    evenSum += 2;
                    break;
                case 'L':
                    evenSum += 4;
                    break;
                case 'M':
                    evenSum += 18;
                    break;
                case 'N':
                    evenSum += 20;
                    break;
                case 'O':
                    evenSum += 11;
                    break;
                case 'P':
                    evenSum += 3;
                    break;
                case 'Q':
                    evenSum += 6;
                    break;
                case 'R':
                    evenSum += 8;
                    break;
                case 'S':
                    evenSum += 12;
                    break;
                case 'T':
                    evenSum += 14;
                    break;
                case 'U':
                    evenSum += 16;
                    break;
                case 'V':
                    evenSum += 10;
                    break;
                case 'W':
                    evenSum += 22;
                    break;
                case 'X':
                    evenSum += 25;
                    break;
                case 'Y':
                    evenSum += 24;
                    break;
                case 'Z':
                    evenSum += 23;
                    break;
            }
        }

        // Both sums are non-negative, so the remainder modulo 26 always indexes the alphabet. For
        // example, oddSum 31 and evenSum 26 total 57, and 57 % 26 = 5 picks 'f'.
        int code = (oddSum + evenSum) % 26;
        character = alphabet[code];
        // Appends the uppercase form of the chosen letter, bringing the code to 16 characters when
        // the city code has four. Every remainder from 0 to 25 has a case, so a letter is always
        // appended.
        switch (character) {
            case 'a':
                taxCode += "A";
                break;
            case 'b':
                taxCode += "B";
                break;
            case 'c':
                taxCode += "C";
                break;
            case 'd':
                taxCode += "D";
                break;
            case 'e':
                taxCode += "E";
                break;
            case 'f':
                taxCode += "F";
                break;
            case 'g':
                taxCode += "G";
                break;
            case 'h':
                taxCode += "H";
                break;
            case 'i':
                taxCode += "I";
                break;
            case 'j':
                taxCode += "J";
                break;
            case 'k':
                taxCode += "K";
                break;
            case 'l':
                taxCode += "L";
                break;
            case 'm':
                taxCode += "M";
                break;
            case 'n':
                taxCode += "N";
                break;
            case 'o':
                taxCode += "O";
                break;
            case 'p':
                taxCode += "P";
                break;
            case 'q':
                taxCode += "Q";
                break;
            case 'r':
                taxCode += "R";
                break;
            case 's':
                taxCode += "S";
                break;
            case 't':
                taxCode += "T";
                break;
            case 'u':
                taxCode += "U";
                break;
            case 'v':
                taxCode += "V";
                break;
            case 'w':
                taxCode += "W";
                break;
            case 'x':
                taxCode += "X";
                break;
            case 'y':
                taxCode += "Y";
                break;
            case 'z':
                taxCode += "Z";
                break;
        }

        taxCode = taxCode.toUpperCase();

        return taxCode;
    }
}
