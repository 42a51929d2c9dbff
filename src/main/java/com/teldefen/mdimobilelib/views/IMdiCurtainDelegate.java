package com.teldefen.mdimobilelib.views;

public interface IMdiCurtainDelegate {
    void onClick(MdiCurtain curtain);
}
