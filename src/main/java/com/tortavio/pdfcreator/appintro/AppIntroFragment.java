package com.tortavio.pdfcreator.appintro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;

/** One slide: a title, an image and a description on a background colour. */
public final class AppIntroFragment extends Fragment {
    /**
     * Slide content lives in the arguments, so a slide the system recreates shows the same
     * content.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESC = "desc";
    private static final String ARG_DRAWABLE = "drawable";
    private static final String ARG_BG_COLOR = "bg_color";

    /**
     * imageDrawable is a drawable resource id; bgColor is a colour value, not a resource id.
     */
    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
        AppIntroFragment slide = new AppIntroFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_DESC, description);
        args.putInt(ARG_DRAWABLE, imageDrawable);
        args.putInt(ARG_BG_COLOR, bgColor);
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Throws if the slide was made without newInstance.
        Bundle args = requireArguments();
        // Not attached here; the fragment manager adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_intro2, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getCharSequence(ARG_TITLE));
        ((TextView) view.findViewById(R.id.description)).setText(args.getCharSequence(ARG_DESC));
        ((ImageView) view.findViewById(R.id.image)).setImageResource(args.getInt(ARG_DRAWABLE));
        // The layout must have a view with id main to take the colour.
        view.findViewById(R.id.main).setBackgroundColor(args.getInt(ARG_BG_COLOR));
        return view;
    }
}
