package dve.safedrive;

// What RemoteService hands to bound clients (MainActivity polls it).
interface IMyRemoteService {
	double getGForce();
	void resetMaxG();
	boolean isServiceStarted();
	void resethasInvoked();
}
