package com.eltenix.key;

interface IKeyListener {
    boolean onKeyEvent(int keyCode, int keyAction);
}
