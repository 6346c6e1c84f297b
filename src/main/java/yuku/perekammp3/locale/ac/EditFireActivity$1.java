package yuku.perekammp3.locale.ac;
