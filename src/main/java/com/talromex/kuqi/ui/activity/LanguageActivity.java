/*
 * Lets the user choose between the two app languages, stores the choice, switches the locale and
 * goes back to the home screen. onCreate checks the radio button for the stored language, and
 * onResume draws the Uyghur option in its own typeface. Saving also pauses playback and clears
 * both the service's song list and the temporary song table.
 */
package com.talromex.kuqi.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talromex.kuqi.KuQiApp;
import com.talromex.kuqi.database.TempSongListDao;
import com.talromex.kuqi.utils.Language;
import com.talromex.kuqi.utils.SettingUtil;
import com.talromex.kuqi.utils.TypefaceUtils;
import com.talromex.kuqi.utils.UmengUtils;
import com.talromex.xj.koznak.R;

public class LanguageActivity extends BaseActivity {
    
    private RadioGroup radio_language;
    
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.button_save:
                askAndSaveLanguage();
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);
        radio_language = (RadioGroup) findViewById(R.id.radio_language);
        
        findViewById(R.id.title_bar_back).setOnClickListener(onClickListener);
        findViewById(R.id.button_save).setOnClickListener(onClickListener);
        
        Language language = SettingUtil.getLanguage(this);
        // Any other stored language leaves no radio button checked.
        switch (language) {
        case LANGUAGE_ZH_CN:
            radio_language.check(R.id.radio_zhCn);
            break;
        case LANGUAGE_UG_CN:
            radio_language.check(R.id.radio_ugCn);
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        UmengUtils.onResume(this);
        // Applied on every resume so the Uyghur option always uses the typeface from
        // TypefaceUtils.getFontOfUG.
        applyFontForUGTextView();
    }
    
    private void applyFontForUGTextView() {
        RadioButton radio_ugCn = (RadioButton) findViewById(R.id.radio_ugCn);
        Typeface typeface = TypefaceUtils.getFontOfUG(this);
        radio_ugCn.setTypeface(typeface);
    }
    
    /**
     * No confirmation is shown: the setting is stored first, then a copy of the base context's
     * configuration gets the new locale so strings loaded afterwards use it. Then playback is
     * paused and the service's song list and the temporary song table are cleared before the home
     * screen opens.
     */
    protected void askAndSaveLanguage() {
        
        Language language = getCheckedLanguage();
        SettingUtil.setLanguage(this, language);
        
        Resources resources = this.getBaseContext().getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = Language.getLocaleByLanguage(this, language);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        TempSongListDao tsld = new TempSongListDao(this);
        KuQiApp.mServiceManager.pause();
        KuQiApp.mServiceManager.clearSongList();
        tsld.deleteTable();
        Intent intent = new Intent(LanguageActivity.this,
                BasicTabHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a BasicTabHomeActivity already in the task, closing the
        // screens above it, this one included. Tab index 2 is passed in the "initTabIndex" extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("initTabIndex", 2);
        startActivity(intent);
    }
    
    private Language getCheckedLanguage() {
        Language language;
        // Any button other than the Chinese one, and also no selection, gives LANGUAGE_UG_CN.
        switch (radio_language.getCheckedRadioButtonId()) {
        case R.id.radio_zhCn:
            language = Language.LANGUAGE_ZH_CN;
            break;
        default:
            language = Language.LANGUAGE_UG_CN;
        }
        return language;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        UmengUtils.onPause(this);
    }
}
