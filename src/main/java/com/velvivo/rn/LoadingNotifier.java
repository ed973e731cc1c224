/*
 * Callback contract that reports one load with an integer size.
 */
package com.velvivo.rn;

public interface LoadingNotifier {
  void onLoad(int size);
}
