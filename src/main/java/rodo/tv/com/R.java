package rodo.tv.com;

public final class R {}
