package com.welvaria.box.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.welvaria.box.api.setting.BaseSettingManager;
import com.welvaria.page.base.BasePage;

/**
 * 功能包对象基类
 */
public class BaseObject {

    /**
     * 获取页面
     * @return 基本分页
     */
    public BasePage getPage() {
        return BasePage.CURRENT_PAGE;
    }

    /**
     * 获取Activity
     * @return 宿主Activity
     */
    public Activity getActivity() {
        return BasePage.CURRENT_ACTIVITY;
    }

    /**
     * 获取上下文
     * @return 宿主程序上下文
     */
    public Context getContext() {
        return BasePage.CURRENT_ACTIVITY;
    }

    /**
     * 获取资源
     * @return 包资源访问器
     */
    public Resources getResources() {
        return PackManager.getResources(this);
    }

    /**
     * 获取资源管理器
     * @return 资源管理器
     */
    public AssetManager getAssetManager() {
        return PackManager.getAssetManager(this);
    }

    /**
     * 获取类加载器
     * @return 类加载器
     */
    public ClassLoader getClassloader() {
        return PackManager.getClassLoader(this);
    }

    /**
     * 获取包名
     * @return 包名
     */
    public String getPackageName() {
        return PackManager.getPackage(this);
    }

    /**
     * 获取设置管理器
     * @return 该功能包的配置管理器
     */
    public BaseSettingManager getSettingManager() {
        return PackManager.getPack(this).getSettingManager();
    }

    /**
     * 获取类加载器
     * @return 类加载器
     */
    public ClassLoader getClassLoader() {
        return PackManager.getClassLoader(this);
    }

    /**
     * 启动新页面
     * @param newPage 页面
     */
    public void startPage(BasePage newPage) {
        getPage().startPage(newPage);
    }

    /**
     * 启动新Activity
     * @param intent Intent对象
     */
    public void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }

}
