package util;

import android.content.Context;

import com.calridor.futbolLigaPremier.AppUtils;
import com.calridor.futbolLigaPremier.R;

/**
 * The data server writes its texts in Spanish ("Jornada 3 (20-21 Dic)"); these turn them into the
 * app's language.
 */
public class StringLocalizer {

    /** Team names arrive as the data server spells them; no translation table is shipped. */
    public static String localizeTeamName(String name, String language) {
        return name;
    }

    /**
     * "Jornada" becomes the app's word for week. The long form keeps the text in parentheses,
     * the short form (menus) drops it.
     */
    public static String localizeJornada(String details, boolean longForm, Context context) {
        if (details == null) {
            return "";
        }
        String text = longForm ? details : details.replaceAll("\\s*\\(.*", "");
        if (AppUtils.getLanguage(context).equalsIgnoreCase("es")) {
            return text;
        }
        return text.replace("Jornada", context.getString(R.string.jornada));
    }
}
