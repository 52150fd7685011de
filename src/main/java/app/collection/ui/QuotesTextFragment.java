/*
 * Shows one quote as a page of the quotes pager. newInstance copies the quote map into the
 * fragment arguments, and onCreate reads them into string fields and adds the attribution.
 * onCreateView then turns those fields into a background, sized and styled text, a favorites badge
 * and a limit prompt. The app and activity references are static, so every instance and the nested
 * ImageLoadTask share whichever activity was stored last. updateFavsView and getFavoritesString
 * draw the heart badge from the stored count, plus one when the activity marks the quote's base as
 * a favorite.
 */
package app.collection.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.zalvonex.collection.QuotesActivity;
import com.zalvonex.main.MainApplication;

import java.util.HashMap;

public class QuotesTextFragment extends Fragment {
  /**
   * Static and shared by every instance and by ImageLoadTask; onCreate and onCreateView both
   * reassign app and activity from the current host, so the last fragment to run either method
   * wins.
   */
  public static MainApplication app;
  public static QuotesActivity activity;
  /**
   * Field names copied from each quote map into the arguments; read once when the class loads.
   */
  public static String[] keys = QuotesActivity.quoteFieldNames;

  public String align;
  public String bgColor;
  public String bgImage;
  public String font;
  public String fontColor;
  public String fontSize;
  public String text;
  public String uppercase;
  public String system;
  public String systemLimit;
  public String art;
  public String img;
  public String base;
  public int favCount;
  public TextView favsView;
  public boolean liftFavsForBanner;
  public int favMargin;
  public Bundle quoteArgs;

  public QuotesTextFragment() {
    align = "";
    bgColor = "";
    bgImage = "";
    font = "";
    fontColor = "";
    fontSize = "";
    text = "";
    art = "";
    uppercase = "";
    system = "";
    systemLimit = "";
    base = "";
    img = "";
    favCount = 0;
    liftFavsForBanner = false;
    favMargin = 0;
  }

  /**
   * A key missing from quote is stored as null, and the getString calls with defaults in onCreate
   * read a null back as the default.
   */
  public static QuotesTextFragment newInstance(HashMap<String, String> quote, QuotesActivity parentActivity) {
    QuotesTextFragment f = new QuotesTextFragment();
    Bundle args = new Bundle();

    for (String key : keys) {
      args.putString(key, quote.get(key));
    }
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The cast requires the host to be a QuotesActivity; activity must be set before the parsing
    // below, which reads appBase and the banner state.
    activity = (QuotesActivity) getActivity();
    app = (MainApplication) activity.getApplicationContext();

    // Retain this fragment instance
    setRetainInstance(true);

    Bundle args = getArguments();
    // Without arguments every field keeps the empty defaults from the constructor and the banner
    // flags stay false.
    if (args == null) {
      app.logAction("WARN/QuotesTextFragmentCreate/NULL");
      return;
    }
    quoteArgs = args;
    align = args.getString("quote_align", "");
    bgColor = args.getString("quote_bgcolor", "");
    bgImage = args.getString("quote_bgimage", "");
    font = args.getString("quote_font", "");
    fontColor = args.getString("quote_font_color", "");
    fontSize = args.getString("quote_font_size", "");
    text = args.getString("quote_text", "");
    art = args.getString("art", "");
    uppercase = args.getString("quote_uppercase", "");
    base = args.getString("base", "");
    img = args.getString("img", "");
    system = args.getString("quote_system", "");
    systemLimit = args.getString("quote_system_limit", "");

    // fav must hold a decimal integer, since Integer.parseInt throws on anything else, including
    // an empty string; a missing fav gives 0.
    String fav = args.getString("fav", "0");
    this.favCount = Integer.parseInt(fav);

    // A non-empty verse_range replaces art as the attribution source.
    String verseRange = args.getString("verse_range", "");
    if (!verseRange.equals("")) {
      art = verseRange;
    }
    if (!art.equals("")) {
      // Append the attribution below the quote text
      String quoteText = text;
      if (art != null && !art.equals("")) {
        // Example: art "Mark_Twain" becomes "Mark Twain" and is appended after a blank line as "–
        // Mark Twain", or as "MARK TWAIN" when appBase is "bible". Because text is rewritten here,
        // later sizing and styling cover the attribution too.
        String attribution = art.replace("--", " ").replace("_", " ");
        quoteText = quoteText + "\n\n"
            + (app.appBase.equals("bible") ? attribution.toUpperCase() : "\u2013 " + attribution);
      }
      text = quoteText;
    }

    // Computed once per creation; onCreateView uses it to raise the favorites badge by favMargin
    // so the banner does not cover it.
    this.liftFavsForBanner = activity.shouldShowAds() && activity.getBannerHeight() > 0;
    this.favMargin = activity.bannerHeight;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(
        com.zalvonex.quotes.R.layout.quotes_text_fragment, container, false
    );

    ImageView backgroundImage = rootView.findViewById(com.zalvonex.quotes.R.id.background_image);

    activity = (QuotesActivity) getActivity();
    app = (MainApplication) activity.getApplicationContext();

    // Called each time a page's view is built, and again from the tap handler below when the pager
    // advances.
    activity.maybeShowPopup();

    // A named background image wins over bgColor. Its URL is the activity's CDN base plus
    // /bg/<name>.jpg, and it is loaded asynchronously.
    if (bgImage != null && !bgImage.equals("")) {
      String bgUrl = activity.cdnBaseUrl + "/bg/" + bgImage + ".jpg";
      new ImageLoadTask(backgroundImage).execute(bgUrl);
    } else if (bgColor.matches("^#......$")) {
      backgroundImage.setBackgroundColor(Color.parseColor(bgColor));
    }

    // The img field is only used as a fallback background
    boolean useImgBackground = (!img.equals("") && text.equals("") && bgImage.equals("") && bgColor.equals(""));
    if (useImgBackground) {
      // Upgrade plain http to https
      if (img.matches("^http:.*jpg$")) {
        img = img.replace("http:", "https:");
      }
      // After the https rewrite, only URLs that start with http and end in jpg are loaded; others
      // leave the background as it is.
      if (img.matches("^http.*jpg$")) {
        new ImageLoadTask(backgroundImage).execute(img);
      }
    }

    TextView textView = rootView.findViewById(com.zalvonex.quotes.R.id.quotes_text_view);

    String[] lines = text.split("\n");
    int charCount = text.length();

    // Each extra line counts as 20 characters when picking a size
    int fontAdjust = charCount + (lines.length - 1) * 20;

    // fontAdjust weighs both length and line count. "Hello world" on one line gives 11, so
    // xx-large; 50 characters over two lines give 50 + 20 = 70, so medium. An explicit fontSize
    // from the quote skips this.
    if (fontSize.equals("")) {
      if (fontAdjust < 15) {
        fontSize = "xx-large";
      } else if (fontAdjust < 30) {
        fontSize = "x-large";
      } else if (fontAdjust < 60) {
        fontSize = "large";
      } else if (fontAdjust < 90) {
        fontSize = "medium";
      } else if (fontAdjust < 120) {
        fontSize = "small";
      } else if (fontAdjust < 150) {
        fontSize = "x-small";
      } else {
        fontSize = "xx-small";
      }
    }

    // An unknown size name keeps this default of 1.0, the same as medium.
    float textSize = 1.0f;
    switch (fontSize) {
      case "xx-large":
        textSize = 2.0f;
        break;
      case "x-large":
        textSize = 1.5f;
        break;
      case "large":
        textSize = 1.25f;
        break;
      case "medium":
        textSize = 1.0f;
        break;
      case "small":
        textSize = 0.8f;
        break;
      case "x-small":
        textSize = 0.66f;
        break;
      case "xx-small":
        textSize = 0.5f;
        break;
    }

    // Tweak a couple of font sizes
    if (font.equals("Copperplate")) {
      textSize *= 0.9;
    }
    else if (font.equals("Marker Felt Wide")) {
      textSize *= 1.1;
    }

    // Example: xx-large gives 2.0 × 0.93 = 1.86, and 38 × 1.86 = 70.68 truncates to 70 sp; medium
    // in Copperplate gives 38 × 0.9 × 0.93 = 31.8, so 31 sp.
    textSize *= 0.93;
    int textSizeSp = (int) (38.0f * textSize);
    textView.setTextSize(textSizeSp);

    // With no align value the layout's gravity and margins are left unchanged.
    if (!align.equals("") && !align.equals("")) {
      int margin = 10;

      // Gravity picks only the horizontal side and centres vertically; the top and bottom variants
      // differ only by the margins set next.
      switch (align) {
        case "center":
        case "bottom":
        case "top":
          textView.setGravity(Gravity.CENTER);
          break;
        case "left":
        case "topleft":
        case "bottomleft":
          textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
          break;
        case "right":
        case "topright":
        case "bottomright":
          textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
          break;
        default:
          textView.setGravity(Gravity.CENTER);
          break;
      }

      // The padding grows with app.screenHeight, e.g. 40 launches give 5.
      int extraPadding = (app.screenHeight / 8);

      // Top alignment keeps the extra padding as bottom margin, bottom alignment moves it to the top
      if (!align.matches(".*top.*")) {
        if (align.matches(".*bottom.*")) {
          margin += extraPadding;
          text = "\n\n" + text;
        }
        extraPadding = 0;
      }

      // Set margins: left, top, right, bottom
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
      // Example with screenHeight 1600: extraPadding is 200. "top" gives a top margin of 10 and a
      // bottom margin of 200. "bottomleft" gives 210 and 0 plus two leading blank lines, and
      // "center" gives 10 and 0. The cast requires the text view's parent to be a RelativeLayout.
      params.setMargins(0, margin, 0, extraPadding);
      textView.setLayoutParams(params);
    }

    favsView = (TextView) rootView.findViewById(com.zalvonex.quotes.R.id.quotes_favs_view);

    // favsView must be assigned before this call, which reads it.
    updateFavsView();

    favsView.setOnClickListener(new QuoteFavoriteClickListener(this));

    // If obscured by ad...
    ViewGroup.MarginLayoutParams favsParams = (ViewGroup.MarginLayoutParams) favsView.getLayoutParams();
    // Adds the banner height to the layout's bottom margin once per view creation.
    if (liftFavsForBanner) {
      favsParams.bottomMargin += this.favMargin;
      favsView.setLayoutParams(favsParams);
    }

    if (!font.equals("") && !font.equals("")) {
      HashMap<String, String> fontMap = new HashMap();
      // -- Note fonts are loaded via ttfs, except system fonts...
      fontMap.put("American Typewriter", "CourierPrime-Regular");
      fontMap.put("Anton Regular", "Anton-Regular");
      fontMap.put("Arial", "Roboto");
      fontMap.put("Arial Bold", "Roboto-Bold");
      fontMap.put("Arial Italic", "Roboto-Italic");
      fontMap.put("Arial Rounded MT Bold", "Comfortaa-Bold");
      fontMap.put("Baskerville", "LibreBaskerville-Regular");
      fontMap.put("Bradley Hand Bold", "Handlee-Regular");
      fontMap.put("Chalkboard", "PatrickHand-Regular");
      fontMap.put("Chalkduster", "ShortStack-Regular");
      fontMap.put("Copperplate", "JosefinSans-Medium");
      fontMap.put("Courier New", "CourierPrime-Regular");
      fontMap.put("Courier New Bold", "CourierPrime-Bold");
      fontMap.put("Futura Medium", "NunitoSans-Medium");
      fontMap.put("Georgia Bold", "Merriweather-Bold");
      fontMap.put("Georgia Italic", "Merriweather-Italic");
      fontMap.put("Georgia", "Merriweather-Regular");
      fontMap.put("Helvetica", "Roboto");
      fontMap.put("Helvetica Neue", "Roboto");
      fontMap.put("Marker Felt Wide", "PatrickHand-Regular");
      fontMap.put("Noteworthy Light", "Handlee-Regular");
      fontMap.put("Optima Regular", "Nobile-Regular");
      fontMap.put("Orbitron Bold", "Orbitron-Bold");
      fontMap.put("Palatino", "Cardo-Regular");
      fontMap.put("Papyrus", "PatrickHand-Regular");
      fontMap.put("Times New Roman", "Bitter-Regular");
      fontMap.put("Verdana", "Roboto");

      // Any font name not in the map falls back to Roboto.
      String finalFont = fontMap.get(font);

      if (finalFont == null || finalFont.equals("")) {
        finalFont = "Roboto";
      }

      // Copperplate text is always uppercased, whatever the uppercase flag says.
      if (font.equals("Copperplate")) {
        text = text.toUpperCase();
      }

      // Roboto variants map to the system sans-serif font
      if (finalFont.matches(".*Roboto.*")) {
        Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        // Bold and italic variants switch to the matching style; every other Roboto name keeps
        // NORMAL.
        if (finalFont.equals("Roboto-Bold")) {
          typeface = Typeface.create("sans-serif", Typeface.BOLD);
        }
        if (finalFont.equals("Roboto-Italic")) {
          typeface = Typeface.create("sans-serif", Typeface.ITALIC);
        }

        if (typeface != null) {
          textView.setTypeface(typeface);
        }
      } else {
        // If an asset fails to load, the exception is swallowed and the layout's typeface stays.
        try {
          Typeface typeface = loadTypeface(finalFont);
          if (typeface != null) {
            textView.setTypeface(typeface);
          }
        }
        catch (Exception e) {
        }
      }
    }

    // The text colour uses the same '#' plus six characters check as the background colour.
    if (!fontColor.equals("") && fontColor.matches("^#......$")) {
      textView.setTextColor(Color.parseColor(fontColor));
    }

    // This runs after the attribution and the bottom-alignment newlines are added, so the whole
    // string is uppercased.
    if (uppercase.equals("1")) {
      text = text.toUpperCase();
    }

    // The blank lines before and after pad the text inside the view; the "\n\n" added for bottom
    // alignment stacks on top of them.
    textView.setText("\n" + text +"\n");

    final QuotesActivity host = activity;

    textView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Go to next page
            ViewPager2 viewPager = host.viewPager;
            QuotesPagerAdapter pagerAdapter = host.pagerAdapter;
            int currentPage = viewPager.getCurrentItem();

            // On the last page a tap does nothing; otherwise the pager scrolls smoothly one page
            // forward.
            if (currentPage < pagerAdapter.getItemCount() - 1) {
              int nextPage = currentPage + 1;
              viewPager.setCurrentItem(nextPage, true);
              host.maybeShowPopup();
            }

          }
        }
    );

    TextView continueText =  rootView.findViewById(com.zalvonex.quotes.R.id.quotes_limit_continue);

    // The continue prompt shows only when systemLimit is "1"; its listener is attached either way.
    if (systemLimit.equals("1")) {
      continueText.setVisibility(View.VISIBLE);
    }

    continueText.setOnClickListener(
        new CategoryLimitClickListener(host)
    );

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * Fetches a bitmap on a background thread through the shared static activity, then shows it in
   * imageView on the main thread.
   */
  public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public final ImageView imageView;

    public ImageLoadTask(ImageView imageView) {
      this.imageView = imageView;
    }

    @Override
    public Bitmap doInBackground(String... strings) {
      String url = strings[0];
      Bitmap bitmap = activity.loadBitmap(url, true, true, this.imageView);
      return bitmap;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
      // A null result leaves the view's current content untouched.
      if (bitmap != null) {
        this.imageView.setImageBitmap(bitmap);
      }
    }
  }

  /**
   * Loads fonts/<name>.ttf from the app assets; createFromAsset throws when the file is absent,
   * and onCreateView catches that.
   */
  public final Typeface loadTypeface(String fontName) {
    fontName.replace(" ", "-");
    fontName = fontName + ".ttf";
    Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontName);
    return typeface;
  }

  public final void updateFavsView() {
    // System quotes and quotes without a base get no badge; INVISIBLE keeps the badge's space in
    // the layout.
    if (system.equals("1") || base == null || base.equals("")) {
      if (favsView != null) {
        favsView.setVisibility(View.INVISIBLE);
      }
      return;
    }
    favsView.setText(" ❤️  " + getFavoritesString());
    favsView.setVisibility(View.VISIBLE);
    // A favourite quote gets the strong rounded background with white text, otherwise the plain
    // background and a fixed ARGB colour.
    boolean favorite = activity.isFavorite(base);
    int backgroundId = favorite ? com.zalvonex.quotes.R.drawable.rounded_bg_strong : com.zalvonex.quotes.R.drawable.rounded_bg;
    int color = favorite ? Color.WHITE : -1996488705;
    favsView.setTextColor(color);
    favsView.setBackgroundResource(backgroundId);
    favsView.invalidate();
  }

  /**
   * Adds one to the stored count when the activity reports this base as a favourite.
   */
  private String getFavoritesString() {
    int totalFavs = this.favCount;
    if (activity.isFavorite(base)) {
      totalFavs += 1;
    }

    String favString = "" + totalFavs;
    // Counts from 1000 round to whole thousands, so 1499 shows " 1K" and 1500 shows " 2K".
    if (totalFavs >= 1000) {
      int thousands = Math.round(totalFavs / 1000.0f);
      favString = " " + thousands + "K";
    }

    // Pad small counts with leading spaces
    int blankSpace = 0;

    // 256 and 128 are only markers: counts under 10 get two leading spaces ("  7") and counts
    // under 100 get one (" 42").
    if (totalFavs < 10) {
      blankSpace = 256;
    }
    else if (totalFavs < 100) {
      blankSpace = 128;
    }

    if (blankSpace == 256) {
      favString = "  " + favString;
    } else if (blankSpace == 128) {
      favString = " " + favString;
    }
    return favString;
  }
}
