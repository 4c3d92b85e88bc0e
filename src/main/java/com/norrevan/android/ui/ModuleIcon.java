/*
 * Inflates a module tile made of an image button and a labeled button. Each setter stores its
 * value and then reapplies every stored value through init, so the tags, label and image match the
 * latest state.
 */
package com.norrevan.android.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrevan.android.R;

public class ModuleIcon extends LinearLayout {
    LinearLayout __layout;
    ImageButton __img;
    Button __btn;

    String img ="";
    String url ="";
    int imgid = 0;
    String name ="";
    String modelid ="";

    /**
     * The layout is inflated with this as root, so the three views become children of the tile.
     */
    public ModuleIcon(Context context){
        super(context);
        View view = inflate(context , R.layout.custom_module_icon, this);
        __layout = (LinearLayout) view.findViewById(R.id.index_module_layout);
        __img = (ImageButton) view.findViewById(R.id.index_module_image);
        __btn = (Button) view.findViewById(R.id.index_module_button);
    }

    /**
     * Tags join modelid and url with a dash, so modelid 3 and url a.html give 3-a.html on both
     * buttons.
     */
    private void init(){
        __img.setTag(modelid +"-"+url);
        __btn.setTag(modelid +"-"+url);
        __btn.setText(name);
        // A nonzero resource id wins: once setImg(int) stores one, later file paths passed to
        // setImg(String) are not shown.
        if (imgid != 0){
            __img.setImageBitmap(BitmapFactory.decodeResource(getResources(), imgid));
        }else{
            __img.setImageBitmap(BitmapFactory.decodeFile(img));
        }
    }

    public ImageButton get__img() {
        return __img;
    }

    public Button get__btn() {
        return __btn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        init();
    }

    public String getModelid() {
        return modelid;
    }

    public void setModelid(String modelid) {
        this.modelid = modelid;
        init();
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
        init();
    }
    public void setImg(int img){
        this.imgid = img;
        init();
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        init();
    }
}
