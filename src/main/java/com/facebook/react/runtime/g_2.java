package com.facebook.react.runtime;

import annotations.Preserved;

import com.facebook.react.D_2;
import com.facebook.react.I_2;
import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

@Preserved
public interface g_2 {
  void a(Exception exception);

  JSBundleLoader b();

  I_2.a_2 c();

  JSRuntimeFactory d();

  String e();

  List<D_2> f();

  BindingsInstaller getBindingsInstaller();
}
