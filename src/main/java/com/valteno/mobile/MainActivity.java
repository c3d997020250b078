/*
 * Builds a branded home screen in code and fills it from a JSON configuration that ConfigClient
 * hands to a listener together with an offline flag. onCreate lays out the fixed frame (gradient
 * header, status line, scrolling body, bottom navigation bar) and then calls load. Each successful
 * load stores the config, applies the branding colours and logo, and calls rebuildNavigation and
 * render. render clears the body and draws either the home tiles and slideshow or a content page
 * chosen by current. The slideshow runs on the main-thread handler only while foreground is true;
 * onPause stops it, onResume re-renders, and the page key survives recreation through the saved
 * instance state.
 */
package com.valteno.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private ConfigClient client;
    private LinearLayout root, header, navigation, body;
    private TextView name, tagline, status;
    private ImageView brandLogo;
    private JSONObject config;
    /**
     * Either "home" or a key under the config's "content" object; render falls back to "home" when
     * the page is missing.
     */
    private String current = "home";
    /**
     * Defaults used until branding colours parse; a colour that fails to parse keeps whatever
     * value is already here.
     */
    private int primary = Color.rgb(79, 70, 229);
    private int accent = Color.rgb(8, 145, 178);
    /**
     * Bound to the main looper so slide callbacks touch views on the UI thread; stopSlides must
     * use this same handler to cancel them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running slide runnable checks that this field still points to itself, so a slideshow
     * replaced by a re-render stops even if one callback was already queued.
     */
    private Runnable slideTask;
    private int slideIndex;
    /**
     * Set in onResume and cleared in onPause; it gates both starting and continuing the slideshow.
     */
    private boolean foreground;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Restores the page that onSaveInstanceState stored under "page".
        if (b != null) current = b.getString("page", "home");
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, 0);
        root.setBackgroundColor(Color.rgb(245, 247, 252));
        setContentView(root);
        ScreenInsets.apply(this, root, 0, 0, 0);

        header = new LinearLayout(this); header.setPadding(dp(18), dp(18), dp(18), dp(18)); header.setOrientation(LinearLayout.HORIZONTAL); header.setGravity(Gravity.CENTER_VERTICAL);
        name = text(getString(R.string.app_name), 21, true); tagline = text("Your learning, connected", 13, false);
        brandLogo = new ImageView(this); brandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER); brandLogo.setPadding(dp(6), dp(6), dp(6), dp(6));
        GradientDrawable logoBg = new GradientDrawable(); logoBg.setColor(Color.WHITE); logoBg.setCornerRadius(dp(12)); brandLogo.setBackground(logoBg);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(50), dp(50)); logoParams.rightMargin = dp(12); header.addView(brandLogo, logoParams);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL); titles.addView(name); titles.addView(tagline);
        // Zero width with weight 1 lets the titles take all the space between the logo and the
        // refresh button.
        header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Each tap starts a fresh client.load; the header is redrawn only when the listener
        // reports back.
        ImageView refresh = icon(R.drawable.ui_refresh); refresh.setColorFilter(Color.WHITE); refresh.setContentDescription("Refresh app settings"); refresh.setPadding(dp(12), dp(12), dp(12), dp(12)); refresh.setOnClickListener(v -> load()); header.addView(refresh, new LinearLayout.LayoutParams(dp(48), dp(48))); root.addView(header);

        status = text("Loading app configuration…", 12, false); status.setPadding(dp(20), 0, dp(20), dp(8)); root.addView(status);
        ScrollView scroll = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(12), dp(16), dp(16));
        // Height 0 with weight 1 makes the scroll view fill the space between the status line and
        // the navigation bar, and fillViewport stretches the body to at least that height.
        scroll.setFillViewport(true); scroll.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        navigation = new LinearLayout(this); navigation.setOrientation(LinearLayout.HORIZONTAL); navigation.setPadding(dp(8), dp(8), dp(8), dp(8)); navigation.setBackgroundColor(Color.WHITE); navigation.setElevation(dp(8)); root.addView(navigation);
        // The client is created and load called last, because the listener writes to status,
        // header, navigation and body, which must already exist.
        client = new ConfigClient(this); load();
    }

    private void load() {
        status.setVisibility(View.VISIBLE); status.setText("Refreshing settings…");
        client.load(new ConfigClient.Listener() { @Override public void ready(JSONObject c, boolean offline) {
            // The callback can arrive after the activity has finished, so it returns before
            // touching views.
            if (isFinishing() || isDestroyed()) return;
            config = c; JSONObject b = c.optJSONObject("branding");
            // A config without branding shows the app name and keeps the current colours.
            if (b == null) b = new JSONObject();
            // color() keeps the previous value on a parse failure, so "#0891B2" replaces accent
            // while an empty or malformed string leaves it unchanged.
            primary = color(b.optString("primary_color"), primary); accent = color(b.optString("accent_color"), accent);
            name.setText(b.optString("name", getString(R.string.app_name))); tagline.setText(b.optString("tagline"));
            name.setTextColor(Color.WHITE); tagline.setTextColor(Color.WHITE);
            header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{primary, accent}));
            // The text "null" is treated like an empty URL, and the logo is hidden rather than
            // loaded.
            String logoUrl = b.optString("logo_url", ""); brandLogo.setVisibility(logoUrl.isEmpty() || logoUrl.equals("null") ? View.GONE : View.VISIBLE); if (brandLogo.getVisibility() == View.VISIBLE) loadImage(brandLogo, logoUrl);
            // The status line stays visible only for offline results; an online result hides it.
            status.setText(offline ? "Offline • Showing saved public content" : ""); status.setVisibility(offline ? View.VISIBLE : View.GONE);
            rebuildNavigation(); render();
        }
        // On failure the previous config and screen are left as they were; only the status message
        // changes.
        @Override public void failed() { if (!isFinishing() && !isDestroyed()) status.setText("Unable to load configuration. Check your connection and tap the refresh icon."); }});
    }

    /**
     * Linear scan of the "modules" array; a missing array means no module is allowed. Requires
     * config to be set, which only the ready callback does.
     */
    private boolean allowed(String k) { JSONArray a = config.optJSONArray("modules"); if (a == null) return false; for (int i=0;i<a.length();i++) if (k.equals(a.optString(i))) return true; return false; }
    /**
     * A disabled config leaves the bar empty. Home and Courses depend on the modules list, while
     * Student and Institute appear only when matching content pages exist.
     */
    private void rebuildNavigation() { navigation.removeAllViews(); if (!config.optBoolean("enabled")) return; if(allowed("home")) nav("Home", "home");
        if(allowed("courses")) nav("Courses", "courses"); if(page("student") != null) nav("Student", "student");
        if(page("institute") != null) nav("Institute", "institute"); }
    /**
     * The item for the current page gets the primary tint and a faint background of primary at
     * alpha 22 out of 255, about 9%.
     */
    private void nav(String label, String key) { boolean selected=current.equals(key); LinearLayout item=new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER); item.setPadding(dp(6),dp(8),dp(6),dp(8));
        ImageView iconView=icon(key.equals("home")?R.drawable.ui_home:(key.equals("student")||key.equals("courses")?R.drawable.ui_student:R.drawable.ui_institute)); iconView.setColorFilter(selected?primary:Color.rgb(100,116,139));
        item.addView(iconView,new LinearLayout.LayoutParams(dp(22),dp(22))); TextView t=text(label,11,selected); t.setTextColor(selected?primary:Color.rgb(100,116,139));t.setGravity(Gravity.CENTER);
        item.addView(t); GradientDrawable bg=new GradientDrawable(); bg.setColor(selected?Color.argb(22,Color.red(primary),Color.green(primary),Color.blue(primary)):Color.TRANSPARENT); bg.setCornerRadius(dp(14)); item.setBackground(bg);
        item.setContentDescription(label); item.setSelected(selected);
        // Courses opens a separate activity and leaves current unchanged; other keys switch the
        // page, and render rebuilds the bar so the highlight moves.
        item.setOnClickListener(v->{ if (key.equals("courses")) startActivity(new Intent(this,CoursesActivity.class)); else { current=key; render(); }});
        // Zero width with weight 1 gives every item an equal share of the bar.
        navigation.addView(item,new LinearLayout.LayoutParams(0,dp(64),1)); }
    /**
     * Returns content.<key>, or null when either level is missing.
     */
    private JSONObject page(String key) { JSONObject c=config.optJSONObject("content"); return c==null?null:c.optJSONObject(key); }
    private void stopSlides(){ if(slideTask!=null) handler.removeCallbacks(slideTask); slideTask=null; }
    /**
     * Slides stop first because their banner view is about to be removed. With no config yet the
     * body stays empty.
     */
    private void render() { stopSlides(); body.removeAllViews(); if (config == null) return; if (!config.optBoolean("enabled")) { box("App currently unavailable", "Please contact your institute."); return; }
        // A restored or clicked key whose page no longer exists in content falls back to home.
        if (!current.equals("home") && page(current) == null) current="home";
        // Rebuilt here so the highlighted item matches current after any fallback.
        rebuildNavigation();
        if (current.equals("home")) home(); else content(current); }
    private void home() { FrameLayout slider=null; LinearLayout sliderRow=null;
        // The slider is shown only when the home module is allowed and main_sliders has at least
        // one entry.
        if (allowed("home")) { JSONArray slides=config.optJSONArray("main_sliders");
        if (slides!=null&&slides.length()>0){
            slider=new FrameLayout(this); slider.setBackground(new GradientDrawable(){{setColor(Color.WHITE);setCornerRadius(dp(16));}});
            slider.setClipToOutline(true); slider.setPadding(0,0,0,0);
            // The weighted width is temporary; matchSliderToCards later replaces it with the
            // measured card span.
            sliderRow=new LinearLayout(this); LinearLayout.LayoutParams sliderParams=new LinearLayout.LayoutParams(0,dp(190),1); sliderParams.setMargins(dp(3),0,dp(3),dp(10)); sliderRow.addView(slider,sliderParams); addHomeRow(sliderRow);
            ImageView banner=new ImageView(this); banner.setPadding(0,0,0,0); banner.setAdjustViewBounds(false); banner.setScaleType(ImageView.ScaleType.CENTER_CROP); slider.addView(banner,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
            // Keep the slider at a 16:9 aspect ratio of its width
            slider.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{int w=right-left; if(w>0){int h=Math.round(w*9f/16f); if(view.getLayoutParams().height!=h){ViewGroup.LayoutParams p=view.getLayoutParams(); p.height=h; view.setLayoutParams(p);}}});
            // Cycles through the slides while the activity is in the foreground
            slideIndex=0; Runnable task=slideTask=new Runnable(){@Override public void run(){ if(!foreground||slideTask!=this) return; JSONObject slide=slides.optJSONObject(slideIndex%slides.length()); if(slide!=null) loadSliderImage(banner,slide.optString("image_url")); slideIndex++;
                if(slides.length()>1) handler.postDelayed(this,3500);}};
            // In the background nothing is posted; onResume calls render again, which rebuilds the
            // slider and starts it.
            if(foreground) handler.post(task);
        } }
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        if(page("about")!=null) tile(row,"About","Our institute",R.drawable.ui_info,()->{current="about";render();});
        // About and FAQ share one row, so each takes half the width when both exist; an empty row
        // is not added.
        if(page("faq")!=null) tile(row,"FAQ","Quick answers",R.drawable.ui_faq,()->{current="faq";render();}); if(row.getChildCount()>0) addHomeRow(row);
        if(allowed("courses")){ LinearLayout courseRow=new LinearLayout(this); tile(courseRow,"Explore Courses","Browse, view details & enroll",R.drawable.ui_student,()-> startActivity(new Intent(this,CoursesActivity.class))); addHomeRow(courseRow); }
        // One tile serves both the profile and admissions modules.
        if(allowed("profile")||allowed("admissions")) { LinearLayout studentRow=new LinearLayout(this); tile(studentRow,"Student Account","Login & My Profile",R.drawable.ui_account,()-> startActivity(new Intent(this,StudentAccountActivity.class))); addHomeRow(studentRow); }
        JSONObject support=config.optJSONObject("support");
        if(support!=null){ String phone=support.optString("phone"), email=support.optString("email"); LinearLayout contact=new LinearLayout(this);
            // Both intents go through open, which shows a toast instead of crashing when no app
            // can handle them.
            if(!phone.isEmpty()) tile(contact,"Call","Institute support",R.drawable.ui_phone,()->open(new Intent(Intent.ACTION_DIAL,Uri.fromParts("tel",phone,null)))); if(!email.isEmpty()) tile(contact,"Email","Send a message",R.drawable.ui_mail,()->open(new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto",email,null))));
            if(contact.getChildCount()>0) addHomeRow(contact); }
        // Alignment runs last because it measures the card rows added above.
        if(slider!=null) matchSliderToCards(slider,sliderRow); }
    // Aligns the slider's horizontal extent and 16:9 height with the card rows below it
    private void matchSliderToCards(FrameLayout slider, LinearLayout sliderRow){
        // Returns if a later render has detached the slider. It then scans the other rows: each
        // row with laid-out tiles overwrites start and end, and the first single-tile row ends the
        // scan, so that row wins, otherwise the last multi-tile row does.
        Runnable align=()->{ if(slider.getParent()!=sliderRow || sliderRow.getParent()!=body) return; int start=-1,end=-1;
            for(int i=0;i<body.getChildCount();i++){ View v=body.getChildAt(i); if(v==sliderRow||!(v instanceof LinearLayout)) continue; LinearLayout row=(LinearLayout)v;
                if(row.getChildCount()==0||row.getWidth()==0) continue; View first=row.getChildAt(0), last=row.getChildAt(row.getChildCount()-1);
                if(first instanceof LinearLayout&&first.getWidth()!=0&&last.getWidth()!=0){ start=row.getLeft()+first.getLeft(); end=row.getLeft()+last.getRight(); if(row.getChildCount()==1) break; } }
            // Example: tiles spanning x=24 to x=1056 give width 1032 and height round(580.5)=581.
            // before is the offset from the row's padded left edge, and after takes the rest of
            // the row.
            if(start<0||end<=start) return; int width=end-start; int before=Math.max(0,start-sliderRow.getLeft()-sliderRow.getPaddingLeft()); int after=Math.max(0,sliderRow.getWidth()-sliderRow.getPaddingRight()-before-width); LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)slider.getLayoutParams(); int height=Math.round(width*9f/16f);
            // Layout params are written only when something differs, because setLayoutParams
            // triggers another layout pass that calls align again.
            if(p.width!=width||p.weight!=0f||p.leftMargin!=before||p.rightMargin!=after||p.height!=height){ p.width=width; p.weight=0f; p.height=height; p.leftMargin=before; p.rightMargin=after; slider.setLayoutParams(p); }};
        // The post covers the first measured layout; later layouts re-align, and the listener
        // removes itself once a re-render has detached the slider row.
        body.post(align); body.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){@Override public void onLayoutChange(View v,int left,int top,int right,int bottom,int oldLeft,int oldTop,int oldRight,int oldBottom){ if(sliderRow.getParent()!=body){v.removeOnLayoutChangeListener(this);return;} align.run(); }});
    }
    /**
     * Rows span the full body width so weighted tiles divide it evenly.
     */
    private void addHomeRow(LinearLayout row){ row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0,0,0,0); body.addView(row,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); }
    private ImageView icon(int res){ ImageView i=new ImageView(this); i.setImageResource(res); return i; }
    private void tile(LinearLayout row, String title, String subtitle, int iconRes, Runnable r) { LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(15), dp(16), dp(15), dp(16)); GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), Color.rgb(230, 235, 243)); b.setBackground(bg);
        ImageView iconView=icon(iconRes); iconView.setColorFilter(primary);
        b.addView(iconView,new LinearLayout.LayoutParams(dp(26),dp(26))); TextView t=text(title,14,true); t.setPadding(0,dp(10),0,dp(3));
        b.addView(t); b.addView(text(subtitle,11,false)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); p.setMargins(dp(3),0,dp(3),dp(12));
        // The minimum height keeps tiles with short text from looking smaller than their
        // neighbours.
        row.addView(b,p); b.setMinimumHeight(dp(112)); b.setContentDescription(title+". "+subtitle); b.setFocusable(true); b.setOnClickListener(v->r.run()); }

    /**
     * Draws in a fixed order: title card, image, body card, one card per item, then a button back
     * to home.
     */
    private void content(String key) { JSONObject p=page(key); if(p==null)return;
        box(p.optString("title"),p.optString("subtitle")); image(p.optString("image_url"),200,ImageView.ScaleType.FIT_CENTER);
        if (!p.optString("body").isEmpty()) box("", p.optString("body"));
        // Entries that are not objects are skipped.
        JSONArray items=p.optJSONArray("items"); if(items!=null) for(int i=0;i<items.length();i++){ JSONObject o=items.optJSONObject(i); if(o!=null) box(o.optString("heading"),o.optString("text")); }
        action("Back to Home", () -> { current = "home"; render(); }); }
    private void box(String h, String t) { LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(18),dp(18),dp(18),dp(18)); GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(16)); b.setBackground(bg); b.setElevation(dp(2));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.bottomMargin=dp(12); body.addView(b,p);
        // areAnimatorsEnabled exists only from API 26, so older devices always animate; newer ones
        // skip the fade when animations are turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            b.setAlpha(0f); b.setTranslationY(dp(8)); b.animate().alpha(1f).translationY(0f).setDuration(220).start();
        }
        // An empty heading or text is left out, so box("", text) gives a text-only card.
        if(!h.isEmpty()){ TextView head=text(h,18,true); head.setTextColor(primary); b.addView(head); } if(!t.isEmpty()) { TextView bodyText=text(t,14,false); bodyText.setPadding(0,dp(8),0,0); b.addView(bodyText); }}
    private void action(String label,Runnable r){ Button b=new Button(this); b.setText(label); b.setTextSize(14); b.setAllCaps(false); b.setTextColor(Color.WHITE);
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{primary,accent}); bg.setCornerRadius(dp(14)); b.setBackground(bg);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,dp(52)); p.topMargin=dp(6); p.bottomMargin=dp(12); body.addView(b,p); b.setOnClickListener(v->r.run()); }
    /**
     * Empty or "null" URLs add no view at all, so no blank 200dp gap appears.
     */
    private void image(String url,int heightDp,ImageView.ScaleType scale){ if(url.isEmpty()||url.equals("null")) return; ImageView img=new ImageView(this); img.setScaleType(scale);
        body.addView(img,new LinearLayout.LayoutParams(MATCH_PARENT,dp(heightDp))); loadImage(img,url); }
    /**
     * Clears the previous slide first, so a rejected or non-https URL shows an empty banner rather
     * than the last image.
     */
    private void loadSliderImage(ImageView img,String url){ img.setImageDrawable(null); try{Uri u=Uri.parse(url); if("https".equals(u.getScheme())&&u.getHost()!=null)
        Glide.with(this).load(url).centerCrop().into(img);}catch(Exception ignored){ img.setImageDrawable(null); }}
    /**
     * Only https URLs with a host are loaded; anything else leaves the view as it was.
     */
    private void loadImage(ImageView img,String url){ try{Uri u=Uri.parse(url); if("https".equals(u.getScheme())&&u.getHost()!=null)
        Glide.with(this).load(url).into(img);}catch(Exception ignored){ img.setImageDrawable(null); }}

    private void open(Intent i){try{startActivity(i);}catch(ActivityNotFoundException e){Toast.makeText(this,"No compatible app available",Toast.LENGTH_SHORT).show();}}
    private TextView text(String s,int sp,boolean bold){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(Color.rgb(51,65,85));if(bold)t.setTypeface(null,Typeface.BOLD);return t;}
    /**
     * Any parse exception returns the default d.
     */
    private int color(String v,int d){try{return Color.parseColor(v);}catch(Exception e){return d;}}
    /**
     * Converts dp to pixels with the screen density; at density 2.75, dp(18) is round(49.5)=50.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Re-rendering restarts the slideshow that onPause stopped and shows any config that arrived
     * in the meantime.
     */
    @Override protected void onResume(){super.onResume();foreground=true;if(config!=null)render();}
    /**
     * foreground is cleared before stopping, so a callback that slips through still exits on its
     * guard.
     */
    @Override protected void onPause(){foreground=false;stopSlides();super.onPause();}
    @Override protected void onSaveInstanceState(Bundle b){b.putString("page",current);super.onSaveInstanceState(b);} 
    /**
     * Cancels pending slides and closes the client before the activity goes away.
     */
    @Override protected void onDestroy(){stopSlides();if(client!=null)client.close();super.onDestroy();}
}
