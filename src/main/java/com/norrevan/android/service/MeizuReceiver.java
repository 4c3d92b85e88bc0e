package com.norrevan.android.service;

import com.umeng.message.meizu.UmengMeizuPushReceiver;

/**
 * 继承meizuPushReceiver
 * @see com.umeng.message.meizu.UmengMeizuPushReceiver
 */
public class MeizuReceiver extends UmengMeizuPushReceiver {

}
