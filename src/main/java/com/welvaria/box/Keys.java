/*
 * String keys under which AppSettingManager stores each option, fills its defaults and reads
 * values back.
 */
package com.welvaria.box;

public class  Keys{
    public static final String APP_DATA_DIR_PATH="APP_DATA_DIR_PATH";//应用数据目录的路径
    public static final String APP_THEME="APP_THEME";//0全局跟随系统合,1白天模式,2,夜间模式
    public static final String CHECK_BETA_AND_OLD_VERSION="CHECK_BETA_AND_OLD_VERSION";//检测是不是旧beta版本
    public static final String APP_MAIN_COLOR="APP_MAIN_COLOR";//应用主题色0为默认
    public static final String WINDOW_MODE="WINDOW_MODE";//窗口模式
    public static final String PAGE_BACKGROUND="PAGE_BACKGROUND";//背景图片
    public static final String SHOW_GET_MORE_FUNCTIONALITY_PACKS_TIPS="SHOW_GET_MORE_FUNCTIONALITY_PACKS_TIPS";//是否显示获取更多功能包的提示
    /**
     * Unlike the other constants, the stored key text differs from the constant's name.
     */
    public static final String SORT_TYPE="APP_MANAGER_SORT_TYPE";//排序类型
    public static final String AUTO_UPDATE="AUTO_UPDATE";//自动更新,不填默认是true
}
