/*
 * Static helpers that turn strings into numbers with a zero fallback, format numbers with US
 * separators, classify column type names, and parse, reformat and shift date strings with
 * Joda-Time patterns. The date helpers build on each other: getFechaLeyenda goes through xrecToAny
 * and anyToAny and uses mes for the month name, and calcule_edad uses getFecha, diff_dates and
 * tostr. The day, hour and minute arithmetic methods are instance methods, so calcule_edad and the
 * myf overload that defaults to two decimals need an iocomun object. No mutable state is shared.
 */
package main;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class iocomun {

    /**
     * Rounding mode used by myf(double, int) when it cuts a value to the requested number of
     * decimals.
     */
    private static final RoundingMode DEFAULT_ROUNDING = RoundingMode.HALF_EVEN;

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range input, so a real 0 cannot be told
     * apart from a parse failure.
     */
    public static int toint(String v) {
        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long tolong(String v) {
        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses fecha with the Joda pattern formato as a local date-time and converts it in the JVM
     * default time zone to epoch milliseconds. Empty input gives 0. Text that does not match the
     * pattern throws IllegalArgumentException, because nothing catches it here.
     */
    public static long tolong(String fecha, String formato) {
        if (fecha.isEmpty()) {
            return 0;
        }
        DateTimeFormatter entra = DateTimeFormat.forPattern(formato);
        LocalDateTime xx = entra.parseLocalDateTime(fecha);
        long millis = xx.toDateTime().getMillis();
        return millis;
    }

    /**
     * A NullPointerException on null input is also caught, so null gives 0 like any other
     * unparsable text.
     */
    public static double todouble(String v) {
        try {
            return Double.parseDouble(v);
        } catch (Exception e) {
            return 0;
        }
    }

    public static String tostr(int n) {
        DecimalFormat xx = new DecimalFormat("############");
        return xx.format(n);
    }

    public static String tostr(double d) {
        // The pattern allows at most two decimals and no grouping, and DecimalFormat rounds
        // HALF_EVEN by default. US symbols keep '.' as the decimal separator whatever the default
        // locale is.
        DecimalFormat xx = new DecimalFormat("############.##");
        xx.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        return xx.format(d);
    }

    public static String toformat(double d, String masca) {
        DecimalFormat xx = new DecimalFormat(masca);
        xx.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        return xx.format(d);
    }
    /**
     * Rounds to two decimals by formatting and parsing back. For example 3.14159 becomes "3.14"
     * and then 3.14. This only works because tostr(double) forces a '.' separator that
     * Double.parseDouble can read.
     */
    public static double round(double m) {
        String tmp = iocomun.tostr(m);
        return iocomun.todouble(tmp);
    }

    /**
     * Matches exact, case-sensitive type names. A null type throws NullPointerException.
     */
    public static boolean isNumeric(String type) {
        if (type.equals("int") || type.equals("double") || type.equals("float") || type.equals("tinyint") || type.equals("smallint") || type.equals("mediumint") || type.equals("bigint") || type.equals("decimal")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDouble(String type) {
        if (type.equals("double") || type.equals("float") || type.equals("decimal")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isChar(String type) {
        if (type.equals("char") || type.equals("varchar")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDate(String type) {
        return type.equals("date");
    }

    public static boolean isDateTime(String type) {
        return type.equals("datetime");
    }

    public static boolean isEnum(String type) {
        return type.equals("enum");
    }

    public static String getFecha(String formato) {
        DateTime dt = new DateTime();
        DateTimeFormatter ifmt = DateTimeFormat.forPattern(formato);
        return ifmt.print(dt);
    }

    /**
     * Returns "" both for empty input and for any parse failure. An invalid pattern still throws,
     * because the formatters are built before the try.
     */
    public static String anyToAny(String fecha, String formatFrom, String formatTo) {
        if (fecha.isEmpty()) {
            return "";
        }
        DateTimeFormatter entra = DateTimeFormat.forPattern(formatFrom);
        DateTimeFormatter ifmt = DateTimeFormat.forPattern(formatTo);
        try {
            LocalDateTime dt = entra.parseLocalDateTime(fecha);
            return ifmt.print(dt);
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Maps 1 to 12 to the Spanish month names. Any other value, including the 0 that toint returns
     * on bad input, gives "".
     */
    public static String mes(int mes) {
        if (mes == 1) {
            return "Enero";
        }
        if (mes == 2) {
            return "Febrero";
        }
        if (mes == 3) {
            return "Marzo";
        }
        if (mes == 4) {
            return "Abril";
        }
        if (mes == 5) {
            return "Mayo";
        }
        if (mes == 6) {
            return "Junio";
        }
        if (mes == 7) {
            return "Julio";
        }
        if (mes == 8) {
            return "Agosto";
        }
        if (mes == 9) {
            return "Setiembre";
        }
        if (mes == 10) {
            return "Octubre";
        }
        if (mes == 11) {
            return "Noviembre";
        }
        if (mes == 12) {
            return "Diciembre";
        }
        return "";
    }

    /**
     * Reformats a timestamp string. When the text contains a '.' after its first character, the
     * input pattern expects a literal ".0" after the seconds. Any other fractional part fails to
     * parse, and anyToAny then returns "".
     */
    public static String xrecToAny(String ymdFecha, String formatTo) {
        String formato = "yyyy-MM-dd HH:mm:ss";
        if (ymdFecha.indexOf(".") > 0) {
            formato = "yyyy-MM-dd HH:mm:ss.0";
        }
        return anyToAny(ymdFecha, formato, formatTo);
    }

    public static String getFechaLeyenda(String fechaymd) {
        // Parses the input four times, once for each piece. If it cannot be parsed, every piece is
        // "" and toint("") gives 0, so mes(0) is also "" and the result is just " de  del  ".
        // "hh:mm aa" is a 12-hour clock followed by the AM/PM marker.
        String res = iocomun.xrecToAny(fechaymd, "dd")
                + " de "
                + iocomun.mes(iocomun.toint(iocomun.xrecToAny(fechaymd, "MM")))
                + " del "
                + iocomun.xrecToAny(fechaymd, "yyyy")
                + " "
                + iocomun.xrecToAny(fechaymd, "hh:mm aa");
        return res;
    }

    public static String padRight(String s, int n) {
        // Left-justifies s in a field of width n. A longer string is returned whole and never cut.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * The length test is made before trimming, so a string that is already long enough comes back
     * untouched. Otherwise the trimmed text is prefixed with rpl until it is n long. For example
     * padLeft("42", '0', 5) gives "00042".
     */
    public static String padLeft(String s, char rpl, int n) {
        if (s.length() >= n) {
            return s;
        }
        String res = s.trim();
        int falta = n - res.length();
        for (int f = 0; f < falta; f++) {
            res = rpl + res;
        }
        return res;
    }

    public static String right(String s, int size) {
        // Takes the last size characters. size must be between 0 and s.length(), or substring
        // throws.
        String res = s.substring(s.length() - size, s.length());
        return res;
    }

    /**
     * Returns the whole days from ymdMenor up to ymdMayor, negative when ymdMayor is earlier. Both
     * strings must be yyyy-MM-dd. A null or empty ymdMenor gives 0, but an empty ymdMayor throws.
     */
    public long diff_dates(String ymdMayor, String ymdMenor) {
        if (ymdMenor == null) {
            return 0;
        }
        if (ymdMenor.isEmpty()) {
            return 0;
        }

        DateTimeFormatter ifmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdMayor);
        LocalDateTime mm = ifmt.parseLocalDateTime(ymdMenor);
        Days dias = Days.daysBetween(mm, dt);
        return dias.getDays();

    }

    /**
     * Counts whole hours only, so a gap of 2h59m gives 2. There is no empty check here, and text
     * that is not in yyyy-MM-dd HH:mm:ss throws.
     */
    public long diff_hours(String ymdhmsMayor, String ymdhmsMenor) {
        DateTimeFormatter ifmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdhmsMayor);
        LocalDateTime mm = ifmt.parseLocalDateTime(ymdhmsMenor);
        Hours horas = Hours.hoursBetween(mm, dt);
        return horas.getHours();

    }

    public String date_substract(String ymdFecha, int dias) {
        if (ymdFecha.isEmpty()) {
            return "";
        }

        DateTimeFormatter ifmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdFecha);
        LocalDateTime menos = dt.minusDays(dias);
        return ifmt.print(menos);
    }

    public String date_add(String ymdFecha, int dias) {
        if (ymdFecha.isEmpty()) {
            return "";
        }
        DateTimeFormatter ifmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdFecha);
        LocalDateTime mas = dt.plusDays(dias);
        return ifmt.print(mas);
    }

    public String hours_add(String ymdhmsFecha, String formato, int horas) {
        if (ymdhmsFecha.isEmpty()) {
            return "";
        }
        // Input longer than the pattern is cut to the pattern's length, so with "yyyy-MM-dd
        // HH:mm:ss" (19 characters) a trailing ".0" is dropped. This relies on the pattern's
        // fields being fixed-width. A negative horas moves the time back.
        if (ymdhmsFecha.length() > formato.length()) {
            ymdhmsFecha = ymdhmsFecha.substring(0, formato.length());
        }

        DateTimeFormatter ifmt = DateTimeFormat.forPattern(formato);
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdhmsFecha);
        LocalDateTime mas = dt.plusHours(horas);
        return ifmt.print(mas);
    }

    public String minutes_add(String ymdhmsFecha, String formato, int minutos) {
        if (ymdhmsFecha.isEmpty()) {
            return "";
        }
        if (ymdhmsFecha.length() > formato.length()) {
            ymdhmsFecha = ymdhmsFecha.substring(0, formato.length());
        }

        DateTimeFormatter ifmt = DateTimeFormat.forPattern(formato);
        LocalDateTime dt = ifmt.parseLocalDateTime(ymdhmsFecha);
        LocalDateTime mas;
        // Minus the positive amount for a negative minutos. Zero goes to minusMinutes(0) and
        // leaves the time as it was.
        if (minutos > 0) {
            mas = dt.plusMinutes(minutos);
        } else {
            mas = dt.minusMinutes(minutos * -1);
        }

        return ifmt.print(mas);
    }
// Formatear un decimal con n decimales (se redondea, usando el DEFAULT_ROUNDING)

    public String myf(double d) {
        return myf(d, 2);
    }

    public static String myf(double d1, int xdec) {
        // new BigDecimal(double) keeps the exact binary value, so a decimal that cannot be stored
        // exactly may round one way or the other depending on that value, before HALF_EVEN is
        // applied.
        BigDecimal tmp = new BigDecimal(d1);
        tmp = tmp.setScale(xdec, DEFAULT_ROUNDING);
        double d = tmp.doubleValue();
        // The grouping size comes from the last group "##0", so 1234.5 with xdec 2 gives the mask
        // "###,###,####,##0.00" and the text "1,234.50".
        String masca = "###,###,####,##0" + createDecString(xdec);
        DecimalFormat df2 = new DecimalFormat(masca);
        df2.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        String res = df2.format(d);
        return res;
    }
    public static String myf(money d) {
        // Formats the value from getdouble() with two decimals through the same rounding path.
        return  myf(d.getdouble(),2);
    }

    /**
     * Builds the fraction part of a mask: 0 or less gives "", 2 gives ".00", and 3 gives ".000"
     * (one "0" and then two more from the loop).
     */
    public static String createDecString(int xdec) {
        String df = "0";
        String xd = "";
        if (xdec > 0) {
            xd = "0";
            for (int x = 1; x < xdec; x++) {
                xd = xd + df;
            }
            xd = "." + xd;
            return xd;
        } else {
            return xd;
        }
    }

    /**
     * Uses the caller's mask with no BigDecimal pre-rounding, so only DecimalFormat's own
     * HALF_EVEN rounding applies.
     */
    public static String myf(String masca, double d) {
        DecimalFormat df2 = new DecimalFormat(masca);
        df2.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        String res = df2.format(d);
        return res;
    }

    public String calcule_edad(String ymdFecnac) {

        // Age is measured from today's date to the birth date. If parsing fails, the error is
        // printed, dias stays 0 and the result is "0d".
        String hoy = this.getFecha("yyyy-MM-dd");
        int dias = 0;
        try {
            dias = (int)this.diff_dates(hoy, ymdFecnac);
        } catch (Exception ex) {
            System.out.println("iocomun.calcule_edad:" + ex.getMessage());

        }
        int res = 0;
        // Uses rough 365-day years and 30-day months: 400 days gives "1a", 365 days gives "12m",
        // 45 days gives "1m" and 20 days gives "20d".
        if (dias > 365) {
            res = dias / 365;
            return iocomun.tostr(res) + "a";
        }
        if (dias > 30) {
            res = dias / 30;
            return iocomun.tostr(res) + "m";
        }
        return iocomun.tostr(dias) + "d";

    }

}
