package com.nortanex.imclient;

public final class R {
  public static final class drawable {
    public static final int utils_toast_bg=0x7f0804de;

    private drawable() {}
  }
  public static final class id {
    public static final int utvBottomIconView=0x7f09084a;
    public static final int utvLeftIconView=0x7f09084b;
    public static final int utvRightIconView=0x7f09084c;
    public static final int utvTopIconView=0x7f09084d;

    private id() {}
  }
  public static final class layout {
    public static final int utils_toast_view=0x7f0c022c;

    private layout() {}
  }
  public static final class string {
    public static final int bei=0x7f110083;
    public static final int beijiechu=0x7f110084;
    public static final int beijinyan=0x7f110085;
    public static final int biaoqing=0x7f110089;
    public static final int chehuile=0x7f1100d6;
    public static final int chehuilexiaoxi=0x7f1100d7;
    public static final int deguanliyuan=0x7f110128;
    public static final int dehongbao=0x7f110129;
    public static final int dexiaoxi=0x7f110130;
    public static final int falegehongbao=0x7f110192;
    public static final int fenxiangmingpian=0x7f110195;
    public static final int fenxiangshipen=0x7f110196;
    public static final int fenxiangtupian=0x7f110197;
    public static final int fenxiangyigewenjian=0x7f110198;
    public static final int jiang=0x7f1102ba;
    public static final int jiaruqunliao=0x7f1102bb;
    public static final int jiesanqun=0x7f1102bc;
    public static final int lingqule=0x7f1102dc;
    public static final int qunzhuanrang=0x7f1104f1;
    public static final int quxiaole=0x7f1104f3;
    public static final int setting=0x7f1105c0;
    public static final int shipintonghua=0x7f1105d3;
    public static final int tuichuqunliao=0x7f11067a;
    public static final int weiguanliyuan=0x7f110723;
    public static final int weizhixinxi=0x7f110729;
    public static final int xiaoxijilu=0x7f110742;
    public static final int xiugaiqungonggao=0x7f110750;
    public static final int xiugaiqunming=0x7f110751;
    public static final int xiugaiqunshenhetishi1=0x7f110752;
    public static final int xiugaiqunshenhetishi2=0x7f110753;
    public static final int xiugaiqunshenhetishi3=0x7f110754;
    public static final int xiugaiqunshenhetishi4=0x7f110755;
    public static final int yaoqing=0x7f110774;
    public static final int yichulequnliao=0x7f11077a;
    public static final int you=0x7f110782;
    public static final int yuyintonghua=0x7f110794;
    public static final int yuyinxiaoxi=0x7f110795;
    public static final int zhuanzhang=0x7f1107a3;
    public static final int zidongqunzhu=0x7f1107aa;

    private string() {}
  }
  public static final class style {
    public static final int ActivityTranslucent=0x7f12000c;

    private style() {}
  }
  public static final class xml {
    public static final int util_code_provider_paths=0x7f14000a;

    private xml() {}
  }
}
