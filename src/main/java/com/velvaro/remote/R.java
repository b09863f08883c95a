package com.velvaro.remote;

public final class R {
    public static final class mipmap{ public static int ic_launcher=0x7f030000; private mipmap(){} }
    public static final class string{ public static int app_name=0x7f040000; private string(){} }
    public static final class layout{ public static int activity_main=0x7f020000; private layout(){} }
    public static final class id{ public static int btnWifi=0x7f010002; public static int btnRemote=0x7f010000; public static int btnStop=0x7f010001; public static int web=0x7f010006; public static int code=0x7f010003; public static int status=0x7f010005; public static int log=0x7f010004; private id(){} }
    private R(){}
}
