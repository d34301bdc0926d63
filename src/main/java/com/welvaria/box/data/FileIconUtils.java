/*
 * Picks an icon Drawable for a path: the directory icon if the path names an existing directory,
 * otherwise an icon chosen by filename suffix, with image files shown as their own decoded bitmap.
 * A path that is not a directory and matches no suffix gets the unknown icon.
 */
package com.welvaria.box.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvaria.box.R;

import java.io.File;
import java.util.Objects;

public class FileIconUtils {
    public static Drawable getIconForFileName(String path, Context context){
        try{
            File file = new File(path);
            // Checked before any suffix, so a directory named photos.png gets the directory icon
            // and is never decoded.
            if(file.exists() && file.isDirectory()){
                return context.getDrawable(R.drawable.ic_directory);
            }
        } catch (Throwable ex){}
        // Suffix tests are case-sensitive and the branches run in order, first match wins:
        // photo.png is decoded, but Photo.PNG matches no branch and gets the unknown icon.
        if(path.endsWith(".png") || path.endsWith(".jpg")
                || path.endsWith(".gif") || path.endsWith(".bmp")
                || path.endsWith(".webp")
        ){
            // The whole image is decoded at full size to serve as its own icon.
            try{
                // decodeFile returns null for a missing file or undecodable data; that, like a
                // thrown error such as OutOfMemoryError on a large image, gives the fallback icon.
                return new BitmapDrawable(Objects.requireNonNull(BitmapFactory.decodeFile(path)));
            } catch (Throwable ex){
                return context.getDrawable(R.drawable.fic_img);
            }
        } else if(path.endsWith(".txt") || path.endsWith(".log")){
            return context.getDrawable(R.drawable.fic_txt);
        } else if(path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".aac")
                || path.endsWith(".wma") || path.endsWith(".ogg") || path.endsWith(".flac")){
            return context.getDrawable(R.drawable.fic_music);
        } else if(path.endsWith(".mp4") || path.endsWith(".avi") || path.endsWith(".mkv")
                || path.endsWith(".mov") || path.endsWith(".wmv") || path.endsWith(".flv")
                || path.endsWith(".webm")){
            return context.getDrawable(R.drawable.fic_video);
        } else if(path.endsWith(".zip") || path.endsWith(".rar") || path.endsWith(".mp3")
                || path.endsWith(".7z") || path.endsWith(".tar.gz") || path.endsWith(".tgz")
                || path.endsWith(".tar.bz2") || path.endsWith(".tbz2") || path.endsWith(".aar")
                || path.endsWith(".jar")){
            return context.getDrawable(R.drawable.fic_zip);
        } else if(path.endsWith(".ai")){
            return context.getDrawable(R.drawable.fic_ai);
        } else if(path.endsWith(".bt")){
            return context.getDrawable(R.drawable.fic_bt);
        } else if(path.endsWith(".dwg")){
            return context.getDrawable(R.drawable.fic_cad);
        } else if(path.endsWith(".c") || path.endsWith(".cpp") || path.endsWith(".cc")
                || path.endsWith(".cxx") || path.endsWith(".java") || path.endsWith(".py")
                || path.endsWith(".js") || path.endsWith(".rb") || path.endsWith(".pl")
                || path.endsWith(".kt") || path.endsWith(".kts") || path.endsWith(".xml")
                || path.endsWith(".json") || path.endsWith(".md")
        ){
            return context.getDrawable(R.drawable.fic_code);
        } else if(path.endsWith(".xlsx") || path.endsWith(".xls") || path.endsWith(".xlsm")
                || path.endsWith(".xlsb") || path.endsWith(".xltm") || path.endsWith(".xltx")
        ){
            return context.getDrawable(R.drawable.fic_excel);
        } else if(path.endsWith(".exe")){
            return context.getDrawable(R.drawable.fic_exe);
        } else if(path.endsWith(".html") || path.endsWith(".htm")){
            return context.getDrawable(R.drawable.fic_html);
        } else if(path.endsWith(".iso")){
            return context.getDrawable(R.drawable.fic_iso);
        } else if(path.endsWith(".pdf") || path.endsWith(".pdft") || path.endsWith(".fdf")
                || path.endsWith(".xfdf") ){
            return context.getDrawable(R.drawable.fic_pdf);
        } else if(path.endsWith(".ppt") || path.endsWith(".pptx") || path.endsWith(".pot")){
            return context.getDrawable(R.drawable.fic_ppt);
        } else if(path.endsWith(".psd")){
            return context.getDrawable(R.drawable.fic_psd);
        } else if(path.endsWith(".doc") || path.endsWith(".docx")){
            return context.getDrawable(R.drawable.fic_word);
        }
        // Reached for a name without an extension, such as README, and for any suffix not listed
        // above.
        return context.getDrawable(R.drawable.fic_unknown);
    }
}
