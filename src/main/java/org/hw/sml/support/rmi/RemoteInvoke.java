/*
 * RMI remote interface taking one serializable request and returning one serializable response.
 */
package org.hw.sml.support.rmi;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * java RMI 远程调用接口
 */
public interface RemoteInvoke extends Remote {

	Serializable invoke(Serializable request) throws RemoteException;
}
