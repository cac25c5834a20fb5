/*
 * Chooses the strings for a save-slot deletion prompt from the activity's locale. load writes
 * English defaults into public static fields, then overwrites them for Korean, Japanese or Chinese
 * according to the three-letter language code. load must run before the fields or getISO3Lang are
 * read.
 */
package com.privelio.playcoreandroid.translate;

import android.app.Activity;

public class TranslateSystem {
    public static String areYouSure;
    public static String deleteBoxText;
    public static String deleteBoxCancel;
    public static String deleteBoxYes;
    private static String languageCode;
    public static void load(Activity mainActivity)
    {
        // getISO3Language returns three-letter ISO 639 codes such as "kor" or "jpn", which the
        // branches below compare against.
        languageCode=mainActivity.getResources().getConfiguration().locale.getISO3Language();
        areYouSure="Are you sure?";
        deleteBoxText="that you want to delete this save slot";
        deleteBoxCancel="Cancel";
        deleteBoxYes="Yes";
        // Only three fields are replaced for Korean, so deleteBoxText stays in English.
        if(languageCode.compareTo("kor")==0)//korean
        {
            areYouSure="계속할까요?";
            deleteBoxCancel="아니오";
            deleteBoxYes="네";
        }
        else if(languageCode.compareTo("jpn")==0)//japanese
        {
            areYouSure="よろしいですか？";
            deleteBoxText="このセーブスロットを削除します";
            deleteBoxCancel="キャンセル";
            deleteBoxYes="はい";
        }
        else if(languageCode.compareTo("chi")==0 || languageCode.compareTo("zho")==0)//Chinese
        {
            areYouSure="你确定？";
            deleteBoxText="要删除该存档点";
            deleteBoxCancel="取消";
            deleteBoxYes="是";
        }
    }
    /**
     * Returns null until load has run.
     */
    public static String getISO3Lang()
    {
        return languageCode;
    }
}
