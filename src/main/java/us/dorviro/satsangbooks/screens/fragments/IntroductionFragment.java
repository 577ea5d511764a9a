/*
 * Shows a book's introduction text in a WebView. The text arrives through the arguments bundle and
 * is read in onCreate. onCreateView HTML-escapes it, turns each line break into a <br> and places
 * it into the R.string.details template before loading it as HTML.
 */
package us.dorviro.satsangbooks.screens.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import us.dorviro.satsangbooks.screens.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link IntroductionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class IntroductionFragment extends Fragment {
    private static final String ARG_LAYOUT_BOOK_INTRO = "bookIntro";
    private String bookIntro;

    public IntroductionFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the introduction text in the arguments, so it survives the fragment being recreated.
     */
    public static IntroductionFragment newInstance(String bookIntro) {
        IntroductionFragment fragment = new IntroductionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LAYOUT_BOOK_INTRO, bookIntro);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Arguments are read here, before onCreateView, which depends on bookIntro being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_LAYOUT_BOOK_INTRO)) {
                bookIntro = getArguments().getString(ARG_LAYOUT_BOOK_INTRO);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_introduction, container, false);
        WebView webView = view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);  // enable javascript
        // Text autosizing together with overview mode and a wide viewport makes the page fit the
        // screen width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Escaping first keeps markup characters in the text from being read as HTML; only the
        // line breaks are turned into real <br> tags afterwards.
        String htmlData = TextUtils.htmlEncode(bookIntro).replace("\n", "<br>");
        // The details string is used as a format template that receives the encoded text; the null
        // base URL means no page origin is set for the loaded HTML.
        webView.loadDataWithBaseURL(null, String.format(getString(R.string.details), htmlData), "text/html", "UTF-8", null);
        return view;
    }
}
