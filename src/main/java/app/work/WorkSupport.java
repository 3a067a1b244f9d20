package app.work;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.Data;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import shared.DeviceInfo;

import transfer.TransferRequest;

public abstract class WorkSupport
{
    // the TimeRecPlugin3 preferences, set by TransferRequest
    public SharedPreferences session;

    /**
     * Ensures the input value is non-negative. Designed for use in precondition checks.
     *
     * @param name the parameter name to use in an error message
     * @param value the parameter value to check
     *
     * @throws IllegalArgumentException if {@code value} is negative
     */
    public static void checkNonNegative(final String name, final int value)
    {
        if(value < 0)
        {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
    }

    public abstract void reportError(final String tag, final Throwable message);

    public abstract void saveToFile(TransferRequest request, File baseDirectory, long seconds);

    public abstract void deliverMessage(final TransferRequest request, final String subject);

    /**
     * Ensures the input value is not null.
     *
     * @param object the reference to check
     * @param text the message of the exception
     * @throws NullPointerException if {@code object} is null
     */
    public static void requireNonNull(final Object object, final String text) throws NullPointerException
    {
        if(object == null)
        {
            throw new NullPointerException(text);
        }
    }

    /**
     * Copies the intent's extras, plus its data URI if present, into work data.
     */
    public static Data workDataFromIntent(final Intent intent)
    {
        // An intent with neither extras nor a data URI yields empty work data.
        if(intent.getExtras() == null && intent.getData() == null)
        {
            final LinkedHashMap values = new LinkedHashMap();
            final Data ret = new Data(values);
            Data.toByteArrayInternal(ret);

            return ret;
        }

        final Map<String, Object> extras = new HashMap<String, Object>();

        {
            final Bundle e = intent.getExtras() == null ? new Bundle() : intent.getExtras();

            for(final String key : e.keySet())
            {
                extras.put(key, e.get(key));
            }
        }

        if(intent.getData() != null)
        {
            // The data URI is stored as a string under a fixed key alongside the extras.
            extras.put("WorkDataHelper.DATA_URI", intent.getData().toString());
        }

        final Data.Builder ret = new Data.Builder();
        ret.putAll(extras);

        return ret.build();
    }

    /**
     * Returns the result of dividing {@code p} by {@code q}, rounding using the specified {@code
     * RoundingMode}.
     *
     * @throws ArithmeticException if {@code q == 0}, or if {@code mode ==}
     *         {@link RoundingMode#UNNECESSARY} and {@code p} is not an integral multiple of {@code q}
     */
    public static int divideRounded(int p, int q, final RoundingMode mode)
    {
        if(mode == null)
        {
            throw new NullPointerException();
        }

        if(q == 0)
        {
            throw new ArithmeticException("/ by zero");
        }

        final int div = p / q;
        // Remainder takes the sign of p, e.g. p = -7, q = 2 gives div = -3, rem = -1.
        final int rem = p - q * div;

        if(rem == 0)
        {
            return div;
        }

        /*
         * Normal Java division rounds towards 0, consistently with RoundingMode.DOWN. We just have to
         * deal with the cases where rounding towards 0 is wrong, which typically depends on the sign of
         * p / q.
         *
         * signum is 1 if p and q are both nonnegative or both negative, and {@code -1} otherwise.
         */
        final int signum = 1 | ((p ^ q) >> (Integer.SIZE - 1));
        boolean increment = false;

        switch(mode)
        {
            case UNNECESSARY:
                {
                    if(rem != 0)
                    {
                        throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                    }

                    // fall through
                }

            case DOWN:
                {
                    increment = false;
                    break;
                }

            case UP:
                {
                    increment = true;
                    break;
                }

            case CEILING:
                {
                    increment = (signum > 0);
                    break;
                }

            case FLOOR:
                {
                    increment = (signum < 0);
                    break;
                }

            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                {
                    // Since q cannot be 0, this is safe
                    final int absRem = Math.abs(rem);
                    // For q = 4, rem = 2 this is 0, the exact half; rem = 3 gives 2, above half.
                    final int cmpRemToHalfDivisor = absRem - (Math.abs(q) - absRem);

                    // subtracting two nonnegative ints can't overflow
                    // cmpRemToHalfDivisor has the same sign as
                    // compare(abs(rem), abs(q) / 2).

                    if(cmpRemToHalfDivisor == 0)
                    { // exactly on the half mark
                        // HALF_EVEN rounds away only when div is odd, e.g. 5/2 stays 2 and 7/2
                        // becomes 4.
                        increment = (mode == RoundingMode.HALF_UP)
                            | ((mode == RoundingMode.HALF_EVEN) & ((div & 1) != 0));
                    }

                    else
                    {
                        increment = (cmpRemToHalfDivisor > 0); // closer to the UP value
                    }

                    break;
                }

            default:
                {
                    throw new AssertionError();
                }
        }

        return (increment) ? (div + signum) : div;
    }

    /**
     * Writes the device details and the stack trace into "exception.txt" in the app's external
     * files directory. It returns a string containing an informative message on what happened.
     *
     * @return the simple class name and message of the exception, or of its cause if it is a plain
     *         {@link RuntimeException} wrapping one.
     */
    public static String buildExceptionReport(final Context context, final Throwable e)
    {
        if(e == null)
        {
            return "<no exception>";
        }

        try
        {
            // Any failure while writing the report, including a missing external directory, is
            // only printed; the summary string is still returned.
            final File directory = context.getExternalFilesDir(null);
            final File report = new File(directory, "exception.txt");

            final PrintWriter out = new PrintWriter(new FileWriter(report));
            out.append("### details\n");
            out.append(DeviceInfo.describe());

            final long dateMillis = System.currentTimeMillis();
            final Date date = new Date(dateMillis);

            out.append("### stack trace, " + new SimpleDateFormat
            (
                "yyyy-MM-dd HH:mm:ss",
                Locale.US
            )
            .format(date) + "\n");

            e.printStackTrace(out);

            out.flush();
            out.close();
        }

        catch(final Exception ex)
        {
            ex.printStackTrace();
        }

        // A plain RuntimeException wrapper is reported by its cause
        final Class cls = e.getClass();
        // Only the exact RuntimeException class is unwrapped; subclasses are reported as
        // themselves.
        final Throwable backtrace = ((cls == RuntimeException.class) && (e.getCause() != null)) ? e.getCause() : e;
        final String exceptionName = backtrace.getClass().getSimpleName();
        final String message = exceptionName + ": " + backtrace.getMessage();

        return message;
    }

    /**
     * Returns the base-2 logarithm of {@code x}, rounded with {@link RoundingMode#UNNECESSARY}.
     *
     * @throws IllegalArgumentException if {@code x <= 0}
     * @throws ArithmeticException if {@code x} is not a power of two
     */
    public static int log2(int x) {
        final RoundingMode mode = RoundingMode.UNNECESSARY;
        if (x <= 0) {
            throw new IllegalArgumentException("x (" + x + ") must be > 0");
        }
        switch (mode) {
            case UNNECESSARY:
                // Non-powers of two are rejected, e.g. 8 returns 3 while 6 throws.
                if (!((x > 0) & ((x & (x - 1)) == 0))) {
                    throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
                }
                // fall through
            case FLOOR:
            case DOWN:
                return (Integer.SIZE - 1) - Integer.numberOfLeadingZeros(x);
            case CEILING:
            case UP:
                return Integer.SIZE - Integer.numberOfLeadingZeros(x - 1);
            case HALF_DOWN:
            case HALF_UP:
            case HALF_EVEN:
                // Since sqrt(2) is irrational, log2(x) - logFloor cannot be exactly 0.5
                int leadingZeros = Integer.numberOfLeadingZeros(x);
                // Shifting the constant by the leading-zero count gives the largest value rounding
                // down at that bit length.
                int cmp = MAX_POWER_OF_SQRT2_UNSIGNED >>> leadingZeros;
                // floor(2^(logFloor + 0.5))
                int logFloor = (Integer.SIZE - 1) - leadingZeros;
                return (x > cmp) ? logFloor + 1 : logFloor;
            default:
                throw new AssertionError();
        }
    }

    /**
     * floor(2^31.5), read as an unsigned int.
     */
    public static final int MAX_POWER_OF_SQRT2_UNSIGNED = 0xB504F333;

    /**
     * Write the Bundle
     *
     * @param dest The caller's Parcll
     * @param fieldId
     * @param bundle the Bundle to write
     */
    public static void writeBundle(Parcel dest, int fieldId, Bundle bundle) {
        // Null values write nothing at all, not even a header, so the reader must treat an absent
        // field as null.
        if (bundle == null) return;
        int start = beginObjectHeader(dest, fieldId);
        dest.writeBundle(bundle);
        finishObjectHeader(dest, start);
    }

    /**
     * Write a parcelable
     *
     * @param dest The caller's Parcell
     * @param fieldId
     * @param parcelable the parcelable to write
     * @param flag to write the parcelable
     */
    public static void writeParcelable(Parcel dest, int fieldId, Parcelable parcelable, int flag) {
        if (parcelable == null) return;
        int start = beginObjectHeader(dest, fieldId);
        parcelable.writeToParcel(dest, flag);
        finishObjectHeader(dest, start);
    }

    /**
     * Write the string
     *
     * @param dest The caller's Parcell
     * @param fieldId
     * @param string the string to write
     */
    public static void writeString(Parcel dest, int fieldId, String string) {
        if (string == null) return;
        int start = beginObjectHeader(dest, fieldId);
        dest.writeString(string);
        finishObjectHeader(dest, start);
    }

    /**
     * Write the parcelable array
     *
     * @param dest The caller's Parcell
     * @param fieldId
     * @param array the Array to write
     * @param flag to write the array
     */
    public static void writeParcelableArray(Parcel dest, int fieldId, Parcelable[] array, int flag)
    {
        if (array == null) return;
        int start = beginObjectHeader(dest, fieldId);
        int length = array.length;
        dest.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable item = array[i];
            // Each item is preceded by a word: 0 for null, otherwise its byte length, patched
            // after the item is written.
            if (item == null) {
                dest.writeInt(0);
            } else {
                int position = dest.dataPosition();
                dest.writeInt(1);
                int itemStart = dest.dataPosition();
                item.writeToParcel(dest, flag);
                int end = dest.dataPosition();
                dest.setDataPosition(position);
                dest.writeInt(end - itemStart);
                dest.setDataPosition(end);
            }
        }
        finishObjectHeader(dest, start);
    }

    /**
     * Write the parcelable's list
     *
     * @param dest The caller's Parcell
     * @param fieldId
     * @param list the parcelable's list to write
     */
    public static void writeParcelableList(Parcel dest, int fieldId, List list)
    {
        if (list == null) return;
        int start = beginObjectHeader(dest, fieldId);
        int length = list.size();
        dest.writeInt(length);
        for (int i = 0; i < length; i++) {
            Parcelable item = (Parcelable) list.get(i);
            if (item == null) {
                dest.writeInt(0);
            } else {
                int position = dest.dataPosition();
                dest.writeInt(1);
                int itemStart = dest.dataPosition();
                // List items are always written with flags 0, unlike the array variant.
                item.writeToParcel(dest, 0);
                int end = dest.dataPosition();
                dest.setDataPosition(position);
                dest.writeInt(end - itemStart);
                dest.setDataPosition(end);
            }
        }
        finishObjectHeader(dest, start);
    }

    /**
     * Writes the header for {@code fieldId} followed by a length placeholder.
     *
     * @param parcel the Parcel to write into
     * @param fieldId the id of the field
     * @return the position right after the header
     */
    public static int beginObjectHeader(Parcel parcel, int fieldId) {
        // The high 16 bits all set mark that a separate length word follows.
        parcel.writeInt(fieldId | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Fills the length placeholder before {@code position} with the size of the data written
     * since then.
     *
     * @param parcel the Parcel being written
     * @param position the position returned by {@link #beginObjectHeader}
     */
    public static void finishObjectHeader(Parcel parcel, int position) {
        int end = parcel.dataPosition();
        // The length word sits 4 bytes before position; e.g. data from 8 to 20 stores 12 at offset
        // 4.
        parcel.setDataPosition(position - 4);
        parcel.writeInt(end - position);
        parcel.setDataPosition(end);
    }

    /**
     * Writes a header word with {@code fieldId} in the low bits and {@code flags} shifted into
     * the upper 16 bits.
     *
     * @param dest The Parcel to write the header into
     * @param fieldId the id of the field
     * @param flags the value for the upper 16 bits
     */
    public static void writeSimpleHeader(Parcel dest, int fieldId, int flags) {
        // Flags must fit in 16 bits and fieldId below 0x10000, or the halves overlap.
        dest.writeInt(fieldId | (flags << 16));
    }

    // Rethrows a throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
