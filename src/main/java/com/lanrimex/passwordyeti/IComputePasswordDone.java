/*
 * Callback through which a computed password string reaches its requester.
 */
package com.lanrimex.passwordyeti;

public  interface IComputePasswordDone 
 {
  public void ComputePasswordDone(String password);
 }
