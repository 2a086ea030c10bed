/*
 * Base layout for one editor page. It holds a fixed type (TYPE_TEXT, TYPE_IMAGE or TYPE_WEB) given
 * at construction, a background image view, and abstract hooks for end of page, rich text
 * toggling, and pause and resume. It also defines the Font list, which pairs each display name
 * with the asset file that FontButton loads.
 */
package com.tortavio.pdfcreator.ui.document_editor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public abstract class PageWidget extends RelativeLayout {

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_WEB = 2;

    /**
     * Package-visible and never assigned in this class; subclasses must set it before either
     * setBackgroundImage overload is called.
     */
    ImageView backgroundImage;
    private final int type;
    /**
     * Package-visible; it is neither set nor read in this class.
     */
    EditTextScrollListener editTextScrollListener;

    public PageWidget(Context context, int type) {
        super(context);
        this.type = type;
    }


    public void setBackgroundImage(final Uri imageUri) {
        backgroundImage.setImageURI(imageUri);
    }

    public void setBackgroundImage(Bitmap bitmap) {
        backgroundImage.setImageBitmap(bitmap);
    }

    public int getType() {
        return type;
    }

    public abstract void onEndOfPage(boolean isEndOfPage);

    public abstract EditText getEditText();

    public abstract void onRichTextDisabled();

    public abstract void onRichTextEnabled();

    public abstract void onPause();

    public abstract void onResume();

    public interface EditTextScrollListener {
        void onScrolled(int distance);
    }

    /**
     * Each constant pairs a display name, which toString returns, with a file name under the app's
     * assets for Typeface.createFromAsset. DEFAULT and ROBOTO name the same file.
     */
    public enum Font {

        DEFAULT("Default", "Roboto-Regular.ttf"),
        ALEGREYA("Alegreya", "AlegreyaSans-Regular.otf"),
        AMATIC("Amatic", "AmaticSC-Regular.ttf"),
        ANONYMOUS("Anonymous", "Anonymous_Pro.ttf"),
        ARIMO("Arimo", "Arimo-Regular.ttf"),
        BELLEFAIR("Bellefair", "Bellefair-Regular.otf"),
        BIGELOW("Bigelow", "bigelowrules-regular.ttf"),
        BRAWLER("Brawler", "Brawler.otf"),
        CAVEAT("Caveat", "caveat-regular.ttf"),
        COMIC("Comic Relief", "ComicRelief.ttf"),
        CORMORANT("Cormorant", "Cormorant-Regular.otf"),
        COURIER("Courier Prime", "Courier-Prime-Sans.ttf"),
        DROIDSANS("Droid Sans", "DroidSans.ttf"),
        DROIDSERIF("Droid Serif", "DroidSerif-Regular.ttf"),
        FIRA("Fira Sans", "FiraSans-Regular.otf"),
        FORUM("Forum", "Forum-Regular.otf"),
        HAMMERSMITH("Hammersmith One", "HammersmithOne.ttf"),
        HIND("Hind", "hind-regular.otf"),
        ITALIANA("Italiana", "italiana-regular.otf"),
        KAMERON("Kameron", "Kameron-Regular.ttf"),
        MERRIWEATHER("Merriweather", "MerriweatherSans-Regular.otf"),
        NAUTILUS("Nautilus", "Nautilus.otf"),
        NEUMAN("Neumann", "neumann.otf"),
        NEWT("Newt Serif", "NewtSerif.otf"),
        OLDSTANDARD("Old Standard", "OldStandard-Regular.ttf"),
        OLEO("Oleo Script", "OleoScript-Regular.ttf"),
        OXYGEN("Oxygen", "Oxygen.otf"),
        PERMANENT("Permanent Marker", "PermanentMarker.ttf"),
        PHILOSOPHER("Philosopher", "Philosopher-Regular.ttf"),
        PLAYFAIR("Playfair Display", "PlayfairDisplaySC-Regular.otf"),
        QUESTRIAL("Questrial", "Questrial-Regular.otf"),
        ROBOTO("Roboto", "Roboto-Regular.ttf"),
        SOURCESANS("Source Sans", "SourceSansPro-Regular.otf"),
        SOURCESERIF("Source Serif", "SourceSerifPro-Regular.otf"),
        VARELA("Varela Round", "VarelaRound-Regular.otf"),
        WORK("Work Sans", "WorkSans-Regular.otf");

        /**
         * Only a field, so Enum.name() still returns the constant's identifier. For example,
         * COMIC.name() gives COMIC, while this field holds Comic Relief.
         */
        public final String name;
        public final String assetName;

        Font(String name, String assetName) {
            this.name = name;
            this.assetName = assetName;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
