// Stand-in for the VoIP engine (a native library with the provider's servers, not to be had here).
package JavaVoipCommonCodebaseItf.ConfigurationStorage;

/** What the engine asks the app to store or tell about itself. */
public interface IConfigurationStorage {
    enum ApplicationType {
        MobileVoip,
        Scydo,
        ScydoTest,
        SipGo,
        YourDialer,
        SoftDialer,
        MobiCalls
    }

    class CApplicationInfo {
        public String sApplicationName;
        public ApplicationType eApplicationType;
    }

    class CUniqueNr {
        public String sNumber;
    }

    void IConfigurationStorageGetApplicationInfo(CApplicationInfo info);

    boolean IConfigurationStorageGetUniqueNr(CUniqueNr uniqueNr);
}
