/*
 * Callback through which a computed local device ID string reaches its requester.
 */
package com.lanrimex.passwordyeti;

public  interface IComputeLocalDeviceIDDone
 {
  public void ComputeLocalDeviceIDDone(String LocalDeviceID);
 }
