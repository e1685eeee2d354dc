package com.gardera.ui.render;

import javafx.scene.Scene;

public class Render {
    /**
     * One scene is shared by every subclass; it stays null until init is called.
     */
    protected static Scene scene;
    
    //try not to use scene instance variable
    protected static Scene getScene(){
        return scene;
    }
    
    public static void init(Scene scene){
        Render.scene = scene;
    }    
}
