/*
 * Maps file extensions to MIME type strings through one shared lookup table. The constructor fills
 * a Hashtable with several hundred built-in extension-to-type pairs. getInstance hands every
 * caller the same lazily created object. ExtendTypesTable can add or override entries at run time,
 * and getMimeType reads them back. Both entry points normalize the extension with the same
 * StringUtil.trimStart(…, ".") call, so a key stored by one is found by the other. An extension
 * with no entry yields null rather than a default type, so callers must choose their own fallback.
 */
package com.welvevel.webdav.server;

import com.welvevel.webdav.server.util.StringUtil;

import java.util.Hashtable;

/**
 * Holds one mutable extension table. In normal use it is reached through getInstance, so any
 * override made with ExtendTypesTable is visible to every other caller that looks up types through
 * the shared instance.
 */
public class MimeType {

  /**
   * Keys are bare extensions and values are full type strings. Hashtable synchronizes each get and
   * put, and it throws NullPointerException for a null key or value, so a null can never be stored
   * or returned as a stored value. The constructor adds several hundred distinct keys, well past
   * the 337 threshold that the default 0.75 load factor sets for a capacity of 450 (450 × 0.75 =
   * 337.5). The table therefore rehashes at least once while it is being built.
   */
  private Hashtable<String, String> typeList = new Hashtable<String, String>(450);

  /**
   * Stays null until the first getInstance call. After that it is never reassigned, so every later
   * call returns this same object and its table.
   */
  private static MimeType instance;

  /**
   * The method is synchronized on the class, so two threads making the first call at the same
   * moment cannot each build a table and lose one of them. Later calls only pay for the lock and
   * the null check before returning the stored object.
   */
  public static synchronized MimeType getInstance() {
    if (instance == null) {
      instance = new MimeType();
    }
    return instance;
  }

  /**
   * The constructor is package-private rather than private, so code in the same package can call
   * new MimeType() directly. Such an object gets its own freshly built table with only the
   * built-in entries. It does not see overrides made on the shared instance, and its own overrides
   * do not reach the shared one.
   */
  MimeType() {
    // Every key in this table is lowercase and has no leading dot. Lookups match keys exactly, so
    // a caller passing "JPG" or "Pdf" gets null unless it lowercases the extension first or
    // registers that exact spelling with ExtendTypesTable.
    typeList.put("3dm", "x-world/x-3dmf");
    typeList.put("3dmf", "x-world/x-3dmf");
    // Several unrelated extensions ("a", "arc", "bin", "com", "exe", "o", "psd", "zoo" and others)
    // share the generic "application/octet-stream" value. For these, the returned type tells a
    // client only that the content is binary.
    typeList.put("a", "application/octet-stream");
    typeList.put("aab", "application/x-authorware-bin");
    typeList.put("aam", "application/x-authorware-map");
    typeList.put("aas", "application/x-authorware-seg");
    typeList.put("abc", "text/vnd.abc");
    typeList.put("acgi", "text/html");
    typeList.put("afl", "video/animaflex");
    typeList.put("ai", "application/postscript");
    typeList.put("aif", "audio/x-aiff");
    typeList.put("aifc", "audio/x-aiff");
    typeList.put("aiff", "audio/x-aiff");
    typeList.put("aim", "application/x-aim");
    typeList.put("aip", "text/x-audiosoft-intra");
    typeList.put("ani", "application/x-navi-animation");
    typeList.put("aos", "application/x-nokia-9000-communicator-add-on-software");
    typeList.put("aps", "application/mime");
    typeList.put("arc", "application/octet-stream");
    typeList.put("arj", "application/arj");
    typeList.put("art", "image/x-jg");
    typeList.put("asf", "video/x-ms-asf");
    typeList.put("asm", "text/x-asm");
    typeList.put("asp", "text/asp");
    typeList.put("asx", "video/x-ms-asf");
    typeList.put("au", "audio/x-au");
    typeList.put("avi", "video/avi");
    typeList.put("avs", "video/avs-video");
    typeList.put("bcpio", "application/x-bcpio");
    typeList.put("bin", "application/octet-stream");
    typeList.put("bm", "image/bmp");
    typeList.put("bmp", "image/bmp");
    typeList.put("boo", "application/book");
    typeList.put("book", "application/book");
    typeList.put("boz", "application/x-bzip2");
    typeList.put("bsh", "application/x-bsh");
    typeList.put("bz", "application/x-bzip");
    typeList.put("bz2", "application/x-bzip2");
    // Many source and text extensions ("c", "c++", "cc", "cxx", "hh", "log", "txt") collapse to
    // "text/plain", while a few close relatives get their own values, such as "cpp" to "text/x-c"
    // and "h" to "text/x-h". Changing one of these entries affects only that exact key.
    typeList.put("c", "text/plain");
    typeList.put("c++", "text/plain");
    typeList.put("cat", "application/vnd.ms-pki.seccat");
    typeList.put("cc", "text/plain");
    typeList.put("ccad", "application/clariscad");
    typeList.put("cco", "application/x-cocoa");
    typeList.put("cdf", "application/x-cdf");
    typeList.put("cer", "application/pkix-cert");
    typeList.put("cha", "application/x-chat");
    typeList.put("chat", "application/x-chat");
    typeList.put("class", "application/java");
    typeList.put("com", "application/octet-stream");
    typeList.put("conf", "text/plain");
    typeList.put("cpio", "application/x-cpio");
    typeList.put("cpp", "text/x-c");
    typeList.put("cpt", "application/x-cpt");
    typeList.put("crl", "application/pkcs-crl");
    typeList.put("crt", "application/pkix-cert");
    typeList.put("csh", "application/x-csh");
    typeList.put("css", "text/css");
    typeList.put("cxx", "text/plain");
    typeList.put("dcr", "application/x-director");
    typeList.put("deepv", "application/x-deepv");
    typeList.put("def", "text/plain");
    typeList.put("der", "application/x-x509-ca-cert");
    typeList.put("dif", "video/x-dv");
    typeList.put("dir", "application/x-director");
    typeList.put("dl", "video/x-dl");
    typeList.put("doc", "application/msword");
    typeList.put("dot", "application/msword");
    typeList.put("dp", "application/commonground");
    typeList.put("drw", "application/drafting");
    typeList.put("dump", "application/octet-stream");
    typeList.put("dv", "video/x-dv");
    typeList.put("dvi", "application/x-dvi");
    typeList.put("dwf", "model/vnd.dwf");
    typeList.put("dwg", "image/x-dwg");
    typeList.put("dxf", "image/x-dwg");
    typeList.put("dxr", "application/x-director");
    typeList.put("el", "text/x-script.elisp");
    typeList.put("elc", "application/x-elc");
    typeList.put("env", "application/x-envoy");
    typeList.put("eps", "application/postscript");
    typeList.put("es", "application/x-esrehber");
    typeList.put("etx", "text/x-setext");
    typeList.put("evy", "application/x-envoy");
    typeList.put("exe", "application/octet-stream");
    typeList.put("f", "text/x-fortran");
    typeList.put("f77", "text/x-fortran");
    typeList.put("f90", "text/x-fortran");
    typeList.put("fdf", "application/vnd.fdf");
    typeList.put("fif", "image/fif");
    typeList.put("fli", "video/x-fli");
    typeList.put("flo", "image/florian");
    typeList.put("flx", "text/vnd.fmi.flexstor");
    typeList.put("fmf", "video/x-atomic3d-feature");
    typeList.put("for", "text/x-fortran");
    typeList.put("fpx", "image/vnd.fpx");
    typeList.put("frl", "application/freeloader");
    typeList.put("funk", "audio/make");
    typeList.put("g", "text/plain");
    typeList.put("g3", "image/g3fax");
    typeList.put("gif", "image/gif");
    typeList.put("gl", "video/x-gl");
    typeList.put("gsd", "audio/x-gsm");
    typeList.put("gsm", "audio/x-gsm");
    typeList.put("gsp", "application/x-gsp");
    typeList.put("gss", "application/x-gss");
    typeList.put("gtar", "application/x-gtar");
    typeList.put("gz", "application/x-gzip");
    typeList.put("gzip", "application/x-gzip");
    typeList.put("h", "text/x-h");
    typeList.put("hdf", "application/x-hdf");
    typeList.put("help", "application/x-helpfile");
    typeList.put("hgl", "application/vnd.hp-hpgl");
    typeList.put("hh", "text/plain");
    typeList.put("hlb", "text/x-script");
    typeList.put("hlp", "application/hlp");
    typeList.put("hpg", "application/vnd.hp-hpgl");
    typeList.put("hpgl", "application/vnd.hp-hpgl");
    typeList.put("hqx", "application/binhex");
    typeList.put("hta", "application/hta");
    typeList.put("htc", "text/x-component");
    typeList.put("htm", "text/html");
    typeList.put("html", "text/html");
    typeList.put("htmls", "text/html");
    typeList.put("htt", "text/webviewhtml");
    typeList.put("htx", "text/html");
    typeList.put("ice", "x-conference/x-cooltalk");
    typeList.put("ico", "image/x-icon");
    typeList.put("idc", "text/plain");
    typeList.put("ief", "image/ief");
    typeList.put("iefs", "image/ief");
    // The key "iges" is put twice. A Hashtable put replaces the earlier value, so once
    // construction finishes "iges" maps to "model/iges" and the value from the line above is gone.
    // Swapping these two lines would flip the result.
    typeList.put("iges", "application/iges");
    typeList.put("iges", "model/iges");
    typeList.put("igs", "model/iges");
    typeList.put("ima", "application/x-ima");
    typeList.put("imap", "application/x-httpd-imap");
    typeList.put("inf", "application/inf");
    typeList.put("ins", "application/x-internett-signup");
    typeList.put("ip", "application/x-ip2");
    typeList.put("isu", "video/x-isvideo");
    typeList.put("it", "audio/it");
    typeList.put("iv", "application/x-inventor");
    typeList.put("ivr", "i-world/i-vrml");
    typeList.put("ivy", "application/x-livescreen");
    typeList.put("jam", "audio/x-jam");
    typeList.put("jav", "text/x-java-source");
    typeList.put("java", "text/x-java-source");
    typeList.put("jcm", "application/x-java-commerce");
    typeList.put("jfif", "image/pjpeg");
    typeList.put("jfif-tbnl", "image/jpeg");
    typeList.put("jpe", "image/pjpeg");
    typeList.put("jpeg", "image/jpeg");
    typeList.put("jpg", "image/jpeg");
    typeList.put("jps", "image/x-jps");
    typeList.put("js", "application/x-javascript");
    typeList.put("jut", "image/jutvision");
    typeList.put("kar", "audio/midi");
    typeList.put("ksh", "text/x-script.ksh");
    typeList.put("la", "audio/nspaudio");
    typeList.put("lam", "audio/x-liveaudio");
    typeList.put("latex", "application/x-latex");
    typeList.put("lha", "application/x-lha");
    typeList.put("lhx", "application/octet-stream");
    typeList.put("list", "text/plain");
    typeList.put("lma", "audio/x-nspaudio");
    typeList.put("log", "text/plain");
    typeList.put("lsp", "text/x-script.lisp");
    typeList.put("lst", "text/plain");
    typeList.put("lsx", "text/x-la-asf");
    typeList.put("ltx", "application/x-latex");
    typeList.put("lzh", "application/x-lzh");
    typeList.put("lzx", "application/x-lzx");
    typeList.put("m", "text/x-m");
    typeList.put("m1v", "video/mpeg");
    typeList.put("m2a", "audio/mpeg");
    typeList.put("m2v", "video/mpeg");
    typeList.put("m3u", "audio/x-mpequrl");
    typeList.put("man", "application/x-troff-man");
    typeList.put("map", "application/x-navimap");
    typeList.put("mar", "text/plain");
    typeList.put("mbd", "application/mbedlet");
    // Keys are plain strings and not patterns, so characters such as "$" in "mc$", "+" in "c++"
    // and "-" in "x-png" and "jfif-tbnl" carry no special meaning. The caller must pass them
    // exactly as written here.
    typeList.put("mc$", "application/x-magic-cap-package-1.0");
    typeList.put("mcd", "application/x-mathcad");
    typeList.put("mcf", "text/mcf");
    typeList.put("mcp", "application/netmc");
    typeList.put("me", "application/x-troff-me");
    typeList.put("mht", "message/rfc822");
    typeList.put("mhtml", "message/rfc822");
    typeList.put("mid", "audio/x-midi");
    typeList.put("midi", "audio/x-midi");
    typeList.put("mif", "application/x-mif");
    typeList.put("mime", "www/mime");
    typeList.put("mjf", "audio/x-vnd.audioexplosion.mjuicemediafile");
    typeList.put("mjpg", "video/x-motion-jpeg");
    typeList.put("mm", "application/x-meme");
    typeList.put("mme", "application/base64");
    typeList.put("mod", "audio/x-mod");
    typeList.put("moov", "video/quicktime");
    typeList.put("mov", "video/quicktime");
    typeList.put("movie", "video/x-sgi-movie");
    typeList.put("mp2", "video/x-mpeg");
    typeList.put("mp3", "video/x-mpeg");
    typeList.put("mpa", "audio/mpeg");
    typeList.put("mpc", "application/x-project");
    typeList.put("mpe", "video/mpeg");
    typeList.put("mpeg", "video/mpeg");
    typeList.put("mpg", "video/mpeg");
    typeList.put("mpga", "audio/mpeg");
    typeList.put("mpp", "application/vnd.ms-project");
    typeList.put("mpt", "application/x-project");
    typeList.put("mpv", "application/x-project");
    typeList.put("mpx", "application/x-project");
    typeList.put("mrc", "application/marc");
    typeList.put("ms", "application/x-troff-ms");
    typeList.put("mv", "video/x-sgi-movie");
    typeList.put("my", "audio/make");
    typeList.put("mzz", "application/x-vnd.audioexplosion.mzz");
    typeList.put("nap", "image/naplps");
    typeList.put("naplps", "image/naplps");
    typeList.put("nc", "application/x-netcdf");
    typeList.put("ncm", "application/vnd.nokia.configuration-message");
    typeList.put("nif", "image/x-niff");
    typeList.put("niff", "image/x-niff");
    typeList.put("nix", "application/x-mix-transfer");
    typeList.put("nsc", "application/x-conference");
    typeList.put("nvd", "application/x-navidoc");
    typeList.put("o", "application/octet-stream");
    typeList.put("oda", "application/oda");
    typeList.put("omc", "application/x-omc");
    typeList.put("omcd", "application/x-omcdatamaker");
    typeList.put("omcr", "application/x-omcregerator");
    typeList.put("p", "text/x-pascal");
    typeList.put("p10", "application/x-pkcs10");
    typeList.put("p12", "application/x-pkcs12");
    typeList.put("p7a", "application/x-pkcs7-signature");
    typeList.put("p7c", "application/x-pkcs7-mime");
    typeList.put("p7m", "application/x-pkcs7-mime");
    typeList.put("p7r", "application/x-pkcs7-certreqresp");
    typeList.put("p7s", "application/pkcs7-signature");
    typeList.put("part", "application/pro_eng");
    typeList.put("pas", "text/pascal");
    typeList.put("pbm", "image/x-portable-bitmap");
    typeList.put("pcl", "application/x-pcl");
    typeList.put("pct", "image/x-pict");
    typeList.put("pcx", "image/x-pcx");
    typeList.put("pdb", "chemical/x-pdb");
    typeList.put("pdf", "application/pdf");
    typeList.put("pfunk", "audio/make");
    typeList.put("pgm", "image/x-portable-greymap");
    typeList.put("pic", "image/pict");
    typeList.put("pict", "image/pict");
    typeList.put("pkg", "application/x-newton-compatible-pkg");
    typeList.put("pko", "application/vnd.ms-pki.pko");
    typeList.put("pl", "text/x-script.perl");
    typeList.put("plx", "application/x-pixclscript");
    typeList.put("pm", "image/x-xpixmap");
    typeList.put("pm4", "application/x-pagemaker");
    typeList.put("pm5", "application/x-pagemaker");
    typeList.put("png", "image/png");
    typeList.put("pnm", "image/x-portable-anymap");
    typeList.put("pot", "application/vnd.ms-powerpoint");
    typeList.put("pov", "model/x-pov");
    typeList.put("ppa", "application/vnd.ms-powerpoint");
    typeList.put("ppm", "image/x-portable-pixmap");
    typeList.put("pps", "application/vnd.ms-powerpoint");
    typeList.put("ppt", "application/vnd.ms-powerpoint");
    typeList.put("ppz", "application/mspowerpoint");
    typeList.put("pre", "application/x-freelance");
    typeList.put("prt", "application/pro_eng");
    typeList.put("ps", "application/postscript");
    typeList.put("psd", "application/octet-stream");
    typeList.put("pvu", "paleovu/x-pv");
    typeList.put("pwz", "application/vnd.ms-powerpoint");
    typeList.put("py", "text/x-script.phyton");
    typeList.put("pyc", "applicaiton/x-bytecode.python");
    typeList.put("qcp", "audio/vnd.qcelp");
    typeList.put("qd3", "x-world/x-3dmf");
    typeList.put("qd3d", "x-world/x-3dmf");
    typeList.put("qif", "image/x-quicktime");
    typeList.put("qt", "video/quicktime");
    typeList.put("qtc", "video/x-qtc");
    typeList.put("qti", "image/x-quicktime");
    typeList.put("qtif", "image/x-quicktime");
    typeList.put("ra", "audio/x-pn-realaudio");
    typeList.put("ram", "audio/x-pn-realaudio");
    typeList.put("ras", "application/x-cmu-raster");
    typeList.put("rast", "image/cmu-raster");
    typeList.put("rexx", "text/x-script.rexx");
    typeList.put("rf", "image/vnd.rn-realflash");
    typeList.put("rgb", "image/x-rgb");
    typeList.put("rm", "application/vnd.rn-realmedia");
    typeList.put("rmi", "audio/mid");
    typeList.put("rmm", "audio/x-pn-realaudio");
    typeList.put("rmp", "audio/x-pn-realaudio");
    typeList.put("rng", "application/ringing-tones");
    typeList.put("rnx", "application/vnd.rn-realplayer");
    typeList.put("roff", "application/x-troff");
    typeList.put("rp", "image/vnd.rn-realpix");
    typeList.put("rpm", "audio/x-pn-realaudio-plugin");
    typeList.put("rt", "text/vnd.rn-realtext");
    typeList.put("rtf", "application/rtf");
    typeList.put("rtx", "application/rtf");
    typeList.put("rv", "video/vnd.rn-realvideo");
    typeList.put("s", "text/x-asm");
    typeList.put("s3m", "audio/s3m");
    typeList.put("saveme", "application/octet-stream");
    typeList.put("sbk", "application/x-tbook");
    typeList.put("scm", "video/x-scm");
    typeList.put("sdml", "text/plain");
    typeList.put("sdp", "application/sdp");
    typeList.put("sdr", "application/sounder");
    typeList.put("sea", "application/sea");
    typeList.put("set", "application/set");
    typeList.put("sgm", "text/sgml");
    typeList.put("sgml", "text/sgml");
    typeList.put("sh", "text/x-script.sh");
    typeList.put("shar", "application/x-shar");
    typeList.put("shtml", "text/html");
    typeList.put("sid", "audio/x-psid");
    typeList.put("sit", "application/x-sit");
    typeList.put("skd", "application/x-koan");
    typeList.put("skm", "application/x-koan");
    typeList.put("skp", "application/x-koan");
    typeList.put("skt", "application/x-koan");
    typeList.put("sl", "application/x-seelogo");
    typeList.put("smi", "application/smil");
    typeList.put("smil", "application/smil");
    typeList.put("snd", "audio/basic");
    typeList.put("sol", "application/solids");
    typeList.put("spc", "text/x-speech");
    typeList.put("spl", "application/futuresplash");
    typeList.put("spr", "application/x-sprite");
    typeList.put("sprite", "application/x-sprite");
    typeList.put("src", "application/x-wais-source");
    typeList.put("ssi", "text/x-server-parsed-html");
    typeList.put("ssm", "application/streamingmedia");
    typeList.put("sst", "application/vnd.ms-pki.certstore");
    typeList.put("step", "application/step");
    typeList.put("stl", "application/vnd.ms-pki.stl");
    typeList.put("stp", "application/step");
    typeList.put("sv4cpio", "application/x-sv4cpio");
    typeList.put("sv4crc", "application/x-sv4crc");
    typeList.put("svf", "image/vnd.dwg");
    typeList.put("svr", "application/x-world");
    typeList.put("swf", "application/x-shockwave-flash");
    typeList.put("t", "application/x-troff");
    typeList.put("talk", "text/x-speech");
    typeList.put("tar", "application/x-tar");
    typeList.put("tbk", "application/toolbook");
    typeList.put("tcl", "text/x-script.tcl");
    typeList.put("tcsh", "text/x-script.tcsh");
    typeList.put("tex", "application/x-tex");
    typeList.put("texi", "application/x-texinfo");
    typeList.put("texinfo", "application/x-texinfo");
    typeList.put("text", "text/plain");
    typeList.put("tgz", "application/x-compressed");
    typeList.put("tif", "image/tiff");
    typeList.put("tiff", "image/tiff");
    typeList.put("tr", "application/x-troff");
    typeList.put("tsi", "audio/tsp-audio");
    typeList.put("tsp", "audio/tsplayer");
    typeList.put("tsv", "text/tab-separated-values");
    typeList.put("turbot", "image/florian");
    typeList.put("txt", "text/plain");
    typeList.put("uil", "text/x-uil");
    typeList.put("uni", "text/uri-list");
    typeList.put("unis", "text/uri-list");
    typeList.put("unv", "application/i-deas");
    typeList.put("uri", "text/uri-list");
    typeList.put("uris", "text/uri-list");
    typeList.put("ustar", "application/x-ustar");
    typeList.put("uu", "text/x-uuencode");
    typeList.put("uue", "text/x-uuencode");
    typeList.put("vcd", "application/x-cdlink");
    typeList.put("vcs", "text/x-vcalendar");
    typeList.put("vda", "application/vda");
    typeList.put("vdo", "video/vdo");
    typeList.put("vew", "application/groupwise");
    typeList.put("viv", "video/vnd.vivo");
    typeList.put("vivo", "video/vnd.vivo");
    typeList.put("vmd", "application/vocaltec-media-desc");
    typeList.put("vmf", "application/vocaltec-media-file");
    typeList.put("voc", "audio/voc");
    typeList.put("vos", "video/vosaic");
    typeList.put("vox", "audio/voxware");
    typeList.put("vqe", "audio/x-twinvq-plugin");
    typeList.put("vqf", "audio/x-twinvq");
    typeList.put("vql", "audio/x-twinvq-plugin");
    typeList.put("vrml", "model/vrml");
    typeList.put("vrt", "x-world/x-vrt");
    typeList.put("vsd", "application/x-visio");
    typeList.put("vst", "application/x-visio");
    typeList.put("vsw", "application/x-visio");
    typeList.put("w60", "application/wordperfect6.0");
    typeList.put("w61", "application/wordperfect6.1");
    typeList.put("w6w", "application/msword");
    typeList.put("wav", "audio/wav");
    typeList.put("wb1", "application/x-qpro");
    typeList.put("wbmp", "image/vnd.wap.wbmp");
    typeList.put("web", "application/vnd.xara");
    typeList.put("wiz", "application/msword");
    typeList.put("wk1", "application/x-123");
    typeList.put("wmf", "windows/metafile");
    typeList.put("wml", "text/vnd.wap.wml");
    typeList.put("wmlc", "application/vnd.wap.wmlc");
    typeList.put("wmls", "text/vnd.wap.wmlscript");
    typeList.put("wmlsc", "application/vnd.wap.wmlscriptc");
    typeList.put("word", "application/msword");
    typeList.put("wp", "application/wordperfect");
    typeList.put("wp5", "application/wordperfect");
    typeList.put("wp6", "application/wordperfect");
    typeList.put("wpd", "application/wordperfect");
    typeList.put("wq1", "application/x-lotus");
    typeList.put("wri", "application/mswrite");
    typeList.put("wrl", "model/vrml");
    typeList.put("wrz", "model/vrml");
    typeList.put("wsc", "text/scriplet");
    typeList.put("wsrc", "application/x-wais-source");
    typeList.put("wtk", "application/x-wintalk");
    typeList.put("xbm", "image/xbm");
    typeList.put("xdr", "video/x-amt-demorun");
    typeList.put("xgz", "xgl/drawing");
    typeList.put("xif", "image/vnd.xiff");
    typeList.put("xl", "application/excel");
    typeList.put("xla", "application/excel");
    typeList.put("xlb", "application/vnd.ms-excel");
    typeList.put("xlc", "application/vnd.ms-excel");
    typeList.put("xld", "application/excel");
    typeList.put("xlk", "application/excel");
    typeList.put("xll", "application/vnd.ms-excel");
    typeList.put("xlm", "application/vnd.ms-excel");
    typeList.put("xls", "application/vnd.ms-excel");
    typeList.put("xlt", "application/excel");
    typeList.put("xlv", "application/excel");
    typeList.put("xlw", "application/vnd.ms-excel");
    typeList.put("xm", "audio/xm");
    typeList.put("xml", "text/xml");
    typeList.put("xmz", "xgl/movie");
    typeList.put("xpix", "application/x-vnd.ls-xpix");
    typeList.put("xpm", "image/xpm");
    // The key "x-png" maps to the same value as "png". Both keys exist independently, so
    // overriding one with ExtendTypesTable leaves the other unchanged.
    typeList.put("x-png", "image/png");
    typeList.put("xsr", "video/x-amt-showrun");
    typeList.put("xwd", "image/x-xwd");
    typeList.put("xyz", "chemical/x-pdb");
    typeList.put("z", "application/x-compressed");
    typeList.put("zip", "application/zip");
    typeList.put("zoo", "application/octet-stream");
    typeList.put("zsh", "text/x-script.zsh");

    // Office Open XML Document
    typeList.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    // The keys from here on are longer forms such as "docx" and "docm", distinct from the shorter
    // "doc" and "dot" entries above. Both the older and the newer keys keep their own values; a
    // lookup for "doc" still returns "application/msword".
    typeList.put("docm", "application/vnd.ms-word.document.macroEnabled.12");
    typeList.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
    typeList.put("dotm", "application/vnd.ms-word.template.macroEnabled.12");

    // Office Open XML Workbook
    typeList.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    // Spreadsheet keys such as "xlsx" and "xlsm" sit beside the older "xls" and "xlt" keys already
    // in the table. Because every key differs, these puts add entries instead of replacing earlier
    // ones.
    typeList.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
    typeList.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
    typeList.put("xltm", "application/vnd.ms-excel.template.macroEnabled.12");
    typeList.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
    typeList.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");

    // Office Open XML Presentation
    typeList.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    // The presentation keys ("pptx", "ppsx", "potx" and the rest) are all new keys here. The older
    // "ppt", "pps" and "pot" entries keep their "application/vnd.ms-powerpoint" value.
    typeList.put("pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
    typeList.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
    typeList.put("ppsm", "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
    typeList.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
    typeList.put("potm", "application/vnd.ms-powerpoint.template.macroEnabled.12");
    typeList.put("ppam", "application/vnd.ms-powerpoint.addin.macroEnabled.12");
    typeList.put("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
    typeList.put("sldm", "application/vnd.ms-powerpoint.slide.macroEnabled.12");

    // OneNote
    typeList.put("onetoc", "application/onenote");
    // Four different extensions share one value here, so getMimeType cannot tell them apart by the
    // type it returns.
    typeList.put("onetoc2", "application/onenote");
    typeList.put("onetmp", "application/onenote");
    typeList.put("onepkg", "application/onenote");

    // Open Document
    typeList.put("odt", "application/vnd.oasis.opendocument.text");
    // These are the last built-in puts. Any entry a caller adds later with ExtendTypesTable goes
    // into the same table, and it replaces a value set here if it uses the same key.
    typeList.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
    typeList.put("odp", "application/vnd.oasis.opendocument.presentation");
    typeList.put("odm", "application/vnd.oasis.opendocument.text-master");
    typeList.put("odg", "application/vnd.oasis.opendocument.graphics");
    typeList.put("odf", "application/vnd.oasis.opendocument.formula");

  }

  /**
   * Adds or replaces the MIME type for the given extension.
   * 
   * @param extension File extension, with or without a leading dot
   * @param mimeType MIME type to map the extension to
   */
  public void ExtendTypesTable(final String extension, final String mimeType) {
    // The extension is normalized the same way as in getMimeType, so a type stored under ".foo" is
    // found by a lookup for "foo", and the reverse. A put on an existing key replaces the built-in
    // value for every later lookup on this object, for example mapping "mp3" to a new type. No
    // lowercasing happens, so adding "PDF" creates a separate key beside "pdf". A null mimeType
    // makes Hashtable.put throw NullPointerException, leaving the table unchanged.
    this.typeList.put(StringUtil.trimStart(extension, "."), mimeType);
  }

  /**
   * Returns mime type for obtained extension or NULL otherwise.
   * 
   * @param extension File extension to find mime type (case-sensitive)
   * @return mime type string or NULL
   */
  public String getMimeType(final String extension) {
    // This uses the same trim call as ExtendTypesTable, so that stored and requested keys are
    // compared in the same normalized form.
    final String newKey = StringUtil.trimStart(extension, ".");
    // The presence check runs before the read. For an unknown key, control falls through to the
    // null return below. For example, ".pdf" normalized to "pdf" is found and returns
    // "application/pdf", while "PDF" is not a key and returns null. Each Hashtable call is
    // synchronized on its own, so a concurrent ExtendTypesTable on the same key may land between
    // the check and the read. In that case the newer value is returned.
    if (this.typeList.keySet().contains(newKey)) {
      return this.typeList.get(newKey);
    }
    // The method never falls back to "application/octet-stream" or any other default. Callers that
    // need a type for every file must supply their own value when they get null.
    return null;
  }
}
