package yuku.perekammp3.locale.br;
