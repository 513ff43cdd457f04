/*
 * Shows one page of an introductory pager. The page index travels in the fragment arguments from
 * newInstance to onCreate. onCreateView then inflates the layout, finds the image and two text
 * views, and fills them for that index. Link movement is turned on for the content text so that
 * links inside the page strings can be tapped.
 */
package com.norterix.qmote.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;

public class IntroPageFragment extends Fragment {
    private int pageNumber = 0;
    private ImageView introImage = null;
    private TextView titleText = null;
    private TextView contentText = null;

    /**
     * Stores the index under the "page_number" argument key, which onCreate reads back, so the
     * page survives the system re-creating the fragment.
     */
    public static IntroPageFragment newInstance(int page) {
        IntroPageFragment fragment = new IntroPageFragment();
        Bundle args = new Bundle();
        args.putInt("page_number", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the index stays 0, which is the image-only first page.
        if (getArguments() != null) {
            pageNumber = getArguments().getInt("page_number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_intro_pager, container, false);
        introImage = (ImageView) v.findViewById(R.id.img_intro);
        titleText = (TextView) v.findViewById(R.id.txt_intro_title);
        contentText = (TextView) v.findViewById(R.id.txt_intro_content);
        // Without a movement method, links in the content strings would render but would not
        // respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        showPage();
        return v;
    }

    private void showPage() {
        // Only indexes 0 to 3 are handled; any other index leaves the views as the layout inflated
        // them.
        switch (pageNumber) {
            case 0:
                introImage.setImageResource(R.drawable.logo_norterix_horizontal);
                // The first page shows only the image, so both texts are cleared.
                titleText.setText("");
                contentText.setText("");
                break;
            case 1:
                introImage.setImageResource(R.drawable.intro_fig2);
                titleText.setText(R.string.intro_title_2);
                contentText.setText(R.string.intro_content_2);
                break;
            case 2:
                introImage.setImageResource(R.drawable.intro_fig3);
                titleText.setText(R.string.intro_title_3);
                contentText.setText(R.string.intro_content_3);
                break;
            case 3:
                introImage.setImageResource(R.drawable.intro_fig4);
                titleText.setText(R.string.intro_title_4);
                contentText.setText(R.string.intro_content_4);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
