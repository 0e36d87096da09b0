/*
 * Shared base for the CSV formatters. It keeps the context, database access object and recording.
 * It picks the column separator from the default locale's decimal separator. It also picks the
 * context used for localized header and value strings. Subclasses supply the hasNextContent and
 * getNextContent pair that yields a title line and then rows.
 */
package com.sylavo.app.appaconnect.file;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.sylavo.app.appaconnect.RecordingInfo;
import com.sylavo.app.appaconnect.SQLiteDAO;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public abstract class CSVFileFormatter {

    /**
     * Replaced in the constructor; subclasses read it when building their title and row templates.
     */
    protected String mCSVSeparator = ",";

    protected Context mContext;

    protected SQLiteDAO mSQLiteDAO;

    protected RecordingInfo mRecordingInfo;

    /**
     * Context used for resource strings: either the given context or an English-configured copy,
     * set once by the constructor.
     */
    protected Context mDesiredLocaleContext = null;

    public CSVFileFormatter(Context context, SQLiteDAO sqLiteDAO, RecordingInfo recordingInfo) {
        // set input reference
        mContext = context;
        mSQLiteDAO = sqLiteDAO;
        mRecordingInfo = recordingInfo;

        // get default decimal separation
        NumberFormat numberFormat = NumberFormat.getInstance();
        String decimalSeparator =
                numberFormat instanceof DecimalFormat ?
                        Character.toString(((DecimalFormat) numberFormat).getDecimalFormatSymbols().getDecimalSeparator()) : ".";
        // A comma decimal separator switches columns to semicolons, so values like 1,5 are not
        // split into two columns.
        if (decimalSeparator.equals(",")) {
            mCSVSeparator = ";";
        } else {
            mCSVSeparator = ",";
        }

        // build filter for known languages
        String desiredLocaleLanguage = Locale.getDefault().getLanguage();
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        // If the default language appears among the configuration's locales, the given context is
        // used directly, except for language ro, which falls through.
        for (int i = 0; i < localeList.size(); i++) {
            if (desiredLocaleLanguage.equals(localeList.get(i).getLanguage())) {
                if (!desiredLocaleLanguage.equals(new Locale("ro").getLanguage())) {
                    // OK: right user language and supported
                    mDesiredLocaleContext = mContext;
                    return;
                }
            }
        }

        // build context for fallback language
        if (desiredLocaleLanguage.equals(Locale.ENGLISH.getLanguage()) ||
                desiredLocaleLanguage.equals(Locale.GERMAN.getLanguage()) ||
                desiredLocaleLanguage.equals(Locale.FRENCH.getLanguage()) ||
                desiredLocaleLanguage.equals(Locale.ITALIAN.getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("es").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("pl").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("nn").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("no").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("nb").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("sv").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("ru").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("bg").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("pl").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("hu").getLanguage()) ||
                desiredLocaleLanguage.equals(new Locale("cs").getLanguage())
        ) {
            // default language is supported: use it
            mDesiredLocaleContext = mContext;
        } else {
            // use English as fallback language
            mDesiredLocaleContext = getLocalizedContext(mContext, Locale.ENGLISH);
        }
    }

    public abstract boolean hasNextContent();

    protected abstract String getNextContent();

    private Context getLocalizedContext(Context context, Locale desiredLocale) {
        Configuration configuration = context.getResources().getConfiguration();
        // Works on a copy so the resources' own configuration is not changed; the returned context
        // resolves strings for the given locale.
        Configuration configurationCopy = new Configuration(configuration);
        configurationCopy.setLocale(desiredLocale);
        Context targetContext = context.createConfigurationContext(configurationCopy);
        return targetContext;
    }
}
