package com.talromex.kuqi.Listener;

/**
 * 显示音乐菜单的接口
 */
public interface ShowMusicMenuListener {
    /** 显示音乐菜单 */
    abstract void showMusicMenu();
}
