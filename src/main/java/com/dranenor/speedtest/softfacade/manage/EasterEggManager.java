/*
 * Builds one RelativeLayout per step of a multi-frame sequence of white text and asset images,
 * held in a process-wide singleton. Callers set a Context with setContext, move through frames
 * with advanceFrame, and ask createFrameLayout for the current frame's layout; resetFrames returns
 * to frame 0 and isFinished turns true once the index passes 15. Frame builders share helpers that
 * make styled text views and image views decoded from asset PNGs, placed with RelativeLayout rules
 * and margins given in dp.
 */
package com.dranenor.speedtest.softfacade.manage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontDefinition;
import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtest.view.O2TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.zwanoo.android.speedtesu.R;

public class EasterEggManager {
    /**
     * Created eagerly when the class loads; context and frame index are shared by every caller of
     * getInstance.
     */
    private static EasterEggManager instance = new EasterEggManager();
    /**
     * Every builder creates its views, strings and bitmaps through this context, so setContext
     * must be called before createFrameLayout.
     */
    private Context context;
    /**
     * Indexed 0..9 by createEggImage; frames refer to images by list index, not by the number in
     * the file name (frame 9 uses index 8, frame 14 uses index 9).
     */
    private List<String> eggImagePaths;

    /**
     * Starts at 0; advanceFrame raises it to 16 at most.
     */
    private int frameIndex;

    private EasterEggManager() {
        this.eggImagePaths = new ArrayList<String>();
        this.eggImagePaths.add("eggs/easteregg_01.png");
        this.eggImagePaths.add("eggs/easteregg_02.png");
        this.eggImagePaths.add("eggs/easteregg_03.png");
        this.eggImagePaths.add("eggs/easteregg_04.png");
        this.eggImagePaths.add("eggs/easteregg_05.png");
        this.eggImagePaths.add("eggs/easteregg_06.png");
        this.eggImagePaths.add("eggs/easteregg_07.png");
        this.eggImagePaths.add("eggs/easteregg_08.png");
        this.eggImagePaths.add("eggs/easteregg_10.png");
        this.eggImagePaths.add("eggs/easteregg_12.png");
    }


    public static EasterEggManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean isSpecialFrame() {
        // Frames 9 and 14 both show a centred top image above one message line.
        return this.frameIndex == 9 || this.frameIndex == 14;
    }

    public RelativeLayout createFrameLayout(Context context) {

        // Frames 11 to 13 and any other index not listed, including 15 and 16, get only the empty
        // padded base layout.
        switch (frameIndex) {
            case 0:
                return createEggFrame0();
            case 1:
                return createEggFrame1();
            case 2:
                return createEggFrame2();
            case 3:
                return createEggFrame3();
            case 4:
                return createEggFrame4();
            case 5:
                return createEggFrame5();
            case 6:
                return createEggFrame6();
            case 7:
                return createEggFrame7();
            case 8:
                return createEggFrame8();
            case 9:
                return createEggFrame9();
            case 10:
                return createEggFrame10();
            case 14:
                return createEggFrame14();
            case 11:
            case 12:
            case 13:
            default:
                return createDefaultFrame();
        }
    }

    private RelativeLayout createDefaultFrame() {
        return createBaseLayout();
    }

    private RelativeLayout createEggFrame0() {
        RelativeLayout layout = createBaseLayout();
        // FrameLayout params with horizontal gravity take effect when the returned layout is added
        // to a FrameLayout.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(frameLayoutParams);

        // The pane needs an id because the image is placed RIGHT_OF it.
        RelativeLayout msgPane = new RelativeLayout(this.context);
        msgPane.setId(R.id.easteregg_msg_pane);
        msgPane.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // WRAP_CONTENT is negative, so createCenteredText passes it through unconverted; the text
        // gets 24 dp left and 10 dp top margins and id text1, which msg2 is placed below.
        TextView msg1TextView = createCenteredText(33,
                DinFonts.dinRoundedBold, 24, 10,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                R.string.easteregg_frame1_msg1, false);
        msg1TextView.setId(android.R.id.text1);

        msgPane.addView(msg1TextView);

        TextView msg2TextView = createTextView(17, DinFonts.dinRoundedBold, R.string.easteregg_frame1_msg2);
        RelativeLayout.LayoutParams msg2LayoutParams = new RelativeLayout.LayoutParams(
                SpeedTestApplication.dpToPx(132),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        msg2LayoutParams.topMargin = SpeedTestApplication.dpToPx(45);
        msg2LayoutParams.leftMargin = SpeedTestApplication.dpToPx(26);
        msg2TextView.setLayoutParams(msg2LayoutParams);
        msg2TextView.setLayoutParams(msg2LayoutParams);
        // This is the same params object already set on msg2TextView, so the BELOW rule added here
        // still reaches the view.
        RelativeLayout.LayoutParams msg2LayoutParams1 = msg2LayoutParams;
        msg2LayoutParams1.addRule(RelativeLayout.BELOW, android.R.id.text1);

        msgPane.addView(msg2TextView);

        ImageView egg1 = createEggImage(0, 0);
        RelativeLayout.LayoutParams egg1LayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        egg1LayoutParams.addRule(RelativeLayout.RIGHT_OF, msgPane.getId());
        egg1.setLayoutParams(egg1LayoutParams);
        layout.addView(msgPane);
        layout.addView(egg1);
        return layout;
    }

    private RelativeLayout createEggFrame1() {
        RelativeLayout layout = createBaseLayout();
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(frameLayoutParams);
        // Three strings in one text view: a blank line after the first, a single break before the
        // third.
        String msgText = context.getString(R.string.easteregg_frame2_msg1)
                + "\n\n"
                + context.getString(R.string.easteregg_frame2_msg2)
                + "\n"
                + context.getString(R.string.easteregg_frame2_msg3);

        TextView msgTextView = createStyledTextView(15, DinFonts.dinRoundedBold);
        // Reuses the pane id so the image's RIGHT_OF rule can find this text.
        msgTextView.setId(R.id.easteregg_msg_pane);
        msgTextView.setText(msgText);
        // Width is a third of the display width in pixels; the application context must be a
        // SpeedTestApplication for this cast.
        RelativeLayout.LayoutParams msgLayoutParams = new RelativeLayout.LayoutParams(
                ((SpeedTestApplication) context.getApplicationContext()).getDisplayWidth() / 3,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        msgLayoutParams.leftMargin = SpeedTestApplication.dpToPx(28);
        msgLayoutParams.topMargin = SpeedTestApplication.dpToPx(18);
        msgTextView.setLayoutParams(msgLayoutParams);

        ImageView egg1 = createEggImage(1, 0);
        RelativeLayout.LayoutParams egg1LayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        egg1LayoutParams.addRule(RelativeLayout.RIGHT_OF, msgTextView.getId());
        egg1.setLayoutParams(egg1LayoutParams);

        layout.addView(msgTextView);
        layout.addView(egg1);
        return layout;
    }

    private RelativeLayout createEggFrame2() {
        RelativeLayout layout = createBaseLayout();

        // Image 2 is centred with a 42 dp top margin; the texts carry no relative rules, so they
        // sit at the layout's top at full width, the second 17 dp lower.
        ImageView egg3 = createPositionedImage(2, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 42);
        layout.addView(egg3);
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame3_msg1, true));
        layout.addView(createCenteredText(11,
                DinFonts.dinRoundedMedium, 0, 17, -1,
                R.string.easteregg_frame3_msg2, true));
        return layout;
    }

    private RelativeLayout createEggFrame3() {
        RelativeLayout layout = createBaseLayout();
        TextView topText = createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame4_msg1, true);
        topText.setId(android.R.id.text1);

        TextView downText = createCenteredText(11,
                DinFonts.dinRoundedMedium, 0, 0, -1,
                R.string.easteregg_frame4_msg2, true);
        // The cast holds because createCenteredText installs RelativeLayout.LayoutParams; the
        // rules stack top text, then this text below it, then the image centred below that with a
        // 6 dp gap.
        RelativeLayout.LayoutParams downTextLayoutParams = (RelativeLayout.LayoutParams) downText.getLayoutParams();
        downTextLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.text1);
        downText.setId(android.R.id.text2);

        ImageView centerEgg = createEggImage(3, 6);
        RelativeLayout.LayoutParams centerEggLayoutParams = (RelativeLayout.LayoutParams) centerEgg.getLayoutParams();
        centerEggLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        centerEggLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.text2);

        layout.addView(topText);
        layout.addView(downText);
        layout.addView(centerEgg);
        return layout;
    }

    private RelativeLayout createEggFrame4() {
        RelativeLayout layout = createBaseLayout();

        ImageView egg1 = createPositionedImage(4, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 27);
        layout.addView(egg1);
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame5_msg1, true));
        return layout;
    }

    private RelativeLayout createEggFrame5() {
        RelativeLayout layout = createBaseLayout();

        ImageView egg2 = createPositionedImage(5, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 50);
        layout.addView(egg2);
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame6_msg1, true));
        return layout;
    }

    private RelativeLayout createEggFrame6() {
        RelativeLayout layout = createBaseLayout();

        // Image-only frame, centred at the top with no margin.
        ImageView egg3 = createPositionedImage(6, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 0);
        layout.addView(egg3);

        return layout;
    }

    private RelativeLayout createEggFrame7() {
        RelativeLayout layout = createBaseLayout();
        TextView topText = createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame8_msg1, true);
        topText.setId(android.R.id.text1);

        TextView downText = createCenteredText(11,
                DinFonts.dinRoundedMedium, 0, 0, -1,
                R.string.easteregg_frame8_msg2, true);
        RelativeLayout.LayoutParams downTextLayoutParams = (RelativeLayout.LayoutParams) downText.getLayoutParams();
        downTextLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.text1);
        downText.setId(android.R.id.text2);

        // Same stacking as frame 3, with image 7 and a 4 dp gap.
        ImageView centerEgg = createEggImage(7, 4);
        RelativeLayout.LayoutParams centerEggLayoutParams = (RelativeLayout.LayoutParams) centerEgg.getLayoutParams();
        centerEggLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        centerEggLayoutParams.addRule(RelativeLayout.BELOW, android.R.id.text2);

        layout.addView(topText);
        layout.addView(downText);
        layout.addView(centerEgg);
        return layout;
    }

    private RelativeLayout createEggFrame8() {
        RelativeLayout layout = createBaseLayout();
        // Text-only frame pushed 100 dp down from the top.
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 100, -1,
                R.string.easteregg_frame9_msg1, true));
        return layout;
    }

    private RelativeLayout createEggFrame9() {
        RelativeLayout layout = createBaseLayout();
        ImageView egg3 = createPositionedImage(8, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 33);
        layout.addView(egg3);
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame10_msg1, true));
        return layout;
    }

    private RelativeLayout createEggFrame10() {
        RelativeLayout layout = createBaseLayout();
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 100, -1,
                R.string.easteregg_frame11_msg1, true));

        return layout;
    }

    private RelativeLayout createEggFrame14() {
        RelativeLayout layout = createBaseLayout();
        ImageView egg3 = createPositionedImage(9, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_TOP, 33);
        layout.addView(egg3);
        layout.addView(createCenteredText(17,
                DinFonts.dinRoundedBold, 0, 0, -1,
                R.string.easteregg_frame12_msg1, true));
        return layout;
    }

    private RelativeLayout createBaseLayout() {
        RelativeLayout layout = new RelativeLayout(this.context);
        // Every frame, including the empty default, gets 5 dp horizontal padding.
        layout.setPadding(SpeedTestApplication.dpToPx(5), 0, SpeedTestApplication.dpToPx(5), 0);
        return layout;
    }

    private ImageView createEggImage(int id, int topMargin) {
        ImageView egg = new ImageView(this.context);
        RelativeLayout.LayoutParams egg1LayoutParams;
        // Ids outside the path list give an empty ImageView sized WRAP_CONTENT.
        if (id > -1 && id < eggImagePaths.size()) {
            Bitmap bm1 = loadBitmap(eggImagePaths.get(id));
            egg.setImageBitmap(bm1);
            egg1LayoutParams = new RelativeLayout.LayoutParams(
                    SpeedTestApplication.dpToPx(bm1.getWidth() / 3),
                    SpeedTestApplication.dpToPx(bm1.getHeight() / 3));
        } else {
            egg1LayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        egg1LayoutParams.topMargin = SpeedTestApplication.dpToPx(topMargin);
        egg.setLayoutParams(egg1LayoutParams);
        return egg;
    }

    private ImageView createPositionedImage(int id, int alignPosition, int parentPosition, int topMargin) {
        ImageView result = createEggImage(id, topMargin);
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) result.getLayoutParams();
        // The value 1 is RelativeLayout.TRUE, which boolean verbs such as CENTER_HORIZONTAL and
        // ALIGN_PARENT_TOP take instead of an anchor view id.
        layoutParam.addRule(alignPosition, 1);
        layoutParam.addRule(parentPosition, 1);
        result.setLayoutParams(layoutParam);

        return result;
    }

    private TextView createCenteredText(int textSize, FontDefinition font, int leftMargin, int topMargin, int weight, int message, boolean isCenter) {
        TextView result = createTextView(textSize, font, message);
        // Non-negative weight values are dp converted to pixels; negative ones pass through as
        // LayoutParams constants, -1 for MATCH_PARENT and -2 for WRAP_CONTENT.
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                weight >= 0 ? SpeedTestApplication.dpToPx(weight) : weight,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.leftMargin = SpeedTestApplication.dpToPx(leftMargin);
        layoutParam.topMargin = SpeedTestApplication.dpToPx(topMargin);
        result.setLayoutParams(layoutParam);

        // Gravity centres text inside the view's own width, so centring shows only when that width
        // exceeds the text, as with MATCH_PARENT.
        if (isCenter) {
            result.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        return result;
    }

    private TextView createTextView(int textSize, FontDefinition font, int message) {
        TextView result = createStyledTextView(textSize, font);
        result.setText(message);

        return result;
    }

    private TextView createStyledTextView(int textSize, FontDefinition font) {
        O2TextView result = new O2TextView(this.context);
        FontRequest fontReference = new FontRequest(font);
        result.applyFont(fontReference);
        result.setTextColor(Color.WHITE);
        // Size is in dp rather than sp, so the user's font scale does not change it.
        result.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        return result;
    }

    private Bitmap loadBitmap(String imageName) {
        AssetManager assManager = this.context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assManager.open(imageName);
        } catch (IOException e) {
            // Open failures are logged under the SpeedTestDebug tag and not rethrown.
            Log.d("SpeedTestDebug", "", e);
        }
        return BitmapFactory.decodeStream(inputStream);
    }

    public void advanceFrame() {
        // Counting stops at 16, the first index where isFinished is true, so further calls leave
        // it there.
        if (!isFinished()) {
            this.frameIndex++;
        }
    }

    public boolean isFinished() {
        // Indexes 0..15 are in play and 16 ends the sequence, though only 0..10 and 14 have
        // content.
        return this.frameIndex > 15;
    }

    public void resetFrames() {
        // Restarts the sequence; the stored context is kept.
        this.frameIndex = 0;
    }
}
