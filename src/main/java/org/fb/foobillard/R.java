package org.fb.foobillard;

public final class R {

    public static final class raw {
        public static final int anglehudshader = 0x7f040000;
        public static final int ball = 0x7f040001;
        public static final int ball_ball = 0x7f040002;
        public static final int ballsimple = 0x7f040003;
        public static final int ballsubsurfsmooth = 0x7f040004;
        public static final int balltext = 0x7f040005;
        public static final int cashader3 = 0x7f040006;
        public static final int cloth = 0x7f040007;
        public static final int clothsimple = 0x7f040008;
        public static final int color = 0x7f040009;
        public static final int color2 = 0x7f04000a;
        public static final int cue = 0x7f04000b;
        public static final int cuesimple = 0x7f04000c;
        public static final int dragonpee_font_geom = 0x7f04000d;
        public static final int edge = 0x7f04000e;
        public static final int edgecover = 0x7f04000f;
        public static final int edgecoversimple = 0x7f040010;
        public static final int edgesimple = 0x7f040011;
        public static final int frame = 0x7f040012;
        public static final int framesimple = 0x7f040013;
        public static final int gold = 0x7f040014;
        public static final int helpers = 0x7f040015;
        public static final int hudshader = 0x7f040016;
        public static final int light2 = 0x7f040017;
        public static final int menubg = 0x7f040018;
        public static final int messageshader = 0x7f040019;
        public static final int offsethudshader = 0x7f04001a;
        public static final int powerhudshader = 0x7f04001b;
        public static final int pp1 = 0x7f04001c;
        public static final int ppschraffier = 0x7f04001d;
        public static final int replace = 0x7f04001e;
        public static final int replace_c2a = 0x7f04001f;
        public static final int table = 0x7f040020;
    }

    public static final class layout {
        public static final int main = 0x7f030000;
    }

    public static final class drawable {
        public static final int billball00ss = 0x7f020000;
        public static final int billball01ss = 0x7f020001;
        public static final int billball02ss = 0x7f020002;
        public static final int billball03ss = 0x7f020003;
        public static final int billball04ss = 0x7f020004;
        public static final int billball05ss = 0x7f020005;
        public static final int billball06ss = 0x7f020006;
        public static final int billball07ss = 0x7f020007;
        public static final int billball08ss = 0x7f020008;
        public static final int billball09ss = 0x7f020009;
        public static final int billball1 = 0x7f02000a;
        public static final int billball10 = 0x7f02000b;
        public static final int billball10ss = 0x7f02000c;
        public static final int billball11 = 0x7f02000d;
        public static final int billball11ss = 0x7f02000e;
        public static final int billball12 = 0x7f02000f;
        public static final int billball12ss = 0x7f020010;
        public static final int billball13 = 0x7f020011;
        public static final int billball13ss = 0x7f020012;
        public static final int billball14 = 0x7f020013;
        public static final int billball14ss = 0x7f020014;
        public static final int billball15 = 0x7f020015;
        public static final int billball15ss = 0x7f020016;
        public static final int billball2 = 0x7f020017;
        public static final int billball3 = 0x7f020018;
        public static final int billball4 = 0x7f020019;
        public static final int billball5 = 0x7f02001a;
        public static final int billball6 = 0x7f02001b;
        public static final int billball7 = 0x7f02001c;
        public static final int billball8 = 0x7f02001d;
        public static final int billball9 = 0x7f02001e;
        public static final int cloth = 0x7f02001f;
        public static final int clothnormal2 = 0x7f020020;
        public static final int clothnormal256 = 0x7f020021;
        public static final int dragonpee_font = 0x7f020022;
        public static final int dragonpee_font_small = 0x7f020023;
        public static final int fb = 0x7f020024;
        public static final int fbgreen = 0x7f020025;
        public static final int fbneon = 0x7f020026;
        public static final int full = 0x7f020027;
        public static final int fullhalf = 0x7f020028;
        public static final int half = 0x7f020029;
        public static final int icon = 0x7f02002a;
        public static final int placeball = 0x7f02002b;
        public static final int queue_standard = 0x7f02002c;
        public static final int rand64 = 0x7f02002d;
        public static final int ring = 0x7f02002e;
        public static final int scale20 = 0x7f02002f;
        public static final int scale90 = 0x7f020030;
        public static final int scratch = 0x7f020031;
        public static final int scratches512 = 0x7f020032;
        public static final int scratchtest = 0x7f020033;
        public static final int shadow = 0x7f020034;
        public static final int spheremap = 0x7f020035;
        public static final int spheremap2 = 0x7f020036;
        public static final int spinadjust = 0x7f020037;
        public static final int txtframe = 0x7f020038;
        public static final int txtframe_small = 0x7f020039;
        public static final int vectorbg = 0x7f02003a;
        public static final int white = 0x7f02003b;
        public static final int wood = 0x7f02003c;
        public static final int woodscratch = 0x7f02003d;
    }

    public static final class bool {
        public static final int enablelog = 0x7f050000;
        public static final int isdemo = 0x7f050001;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int app_name_demo = 0x7f060001;
        public static final int eula = 0x7f060005;
        public static final int eula_accept = 0x7f060003;
        public static final int eula_refuse = 0x7f060004;
        public static final int eula_title = 0x7f060002;
        public static final int updates = 0x7f060006;
    }

    public static final class attr {
    }
}
