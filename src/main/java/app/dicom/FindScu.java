/*
 * Sends one DICOM Modality Worklist C-FIND. findWorklist builds a local device, application entity
 * and connection on each call and opens an association to the given host and port with a
 * presentation context for the MWL SOP class. It then sends the query, and each response from the
 * server reaches the callback through the handler from createFindHandler, while failures go to
 * onError. The association is released and the device's executors are shut down before the method
 * returns, so the caller waits for the whole exchange.
 */
package app.dicom;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.DimseRSPHandler;
import org.dcm4che3.net.IncompatibleConnectionException;
import org.dcm4che3.net.QueryOption;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.net.pdu.ExtendedNegotiation;
import org.dcm4che3.net.pdu.PresentationContext;

abstract class FindScu {
    /**
     * Pairs each query SOP class UID with the Query/Retrieve Level it needs; a null level means
     * the model sends no QueryRetrieveLevel key.
     */
    public enum QueryModel {
        PatientRoot("1.2.840.10008.5.1.4.1.2.1.1", "STUDY"),
        StudyRoot("1.2.840.10008.5.1.4.1.2.2.1", "STUDY"),
        PatientStudyOnly("1.2.840.10008.5.1.4.1.2.3.1", "STUDY"),
        MWL("1.2.840.10008.5.1.4.31", null),
        UPSPull("1.2.840.10008.5.1.4.34.6.3", null),
        UPSWatch("1.2.840.10008.5.1.4.34.6.2", null),
        HangingProtocol("1.2.840.10008.5.1.4.38.2", null),
        ColorPalette("1.2.840.10008.5.1.4.39.2", null);
        final String sopClassUid;
        final String queryLevel;

        QueryModel(String sopClassUid, String queryLevel) {
            this.sopClassUid = sopClassUid;
            this.queryLevel = queryLevel;
        }

        /**
         * Models with no query level add the RELATIONAL and DATETIME options to the set; the
         * others leave it unchanged.
         */
        public void addQueryOptions(EnumSet<QueryOption> options) {
            if (queryLevel == null) {
                options.add(QueryOption.RELATIONAL);
                options.add(QueryOption.DATETIME);
            }
        }
    }

    /**
     * Offered together in one presentation context so the server can accept any of the three for
     * the query.
     */
    private static String[] TRANSFER_SYNTAXES = {
            UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian, UID.ExplicitVRBigEndian
    };

    public static void findWorklist(
            String remoteAET,
            int remotePort,
            String calledAET,
            String callingAET,
            boolean fuzzySemanticPersonNameMatching,
            Attributes findAttributes,
            QueryCallback queryCallback){
        // Each call creates its own device, entity and connections; nothing is reused between
        // queries.
        Association association = null;
        Device device = new Device("findscu");
        ApplicationEntity ae = new ApplicationEntity(callingAET);
        Connection conn = new Connection();
        device.addConnection(conn);
        device.addApplicationEntity(ae);
        ae.addConnection(conn);
        AAssociateRQ pcc = new AAssociateRQ();
        pcc.setCalledAET(calledAET);
        Connection remote = new Connection();
        // The parameter named remoteAET is used as the host name of the remote connection; the
        // association request is addressed to calledAET.
        remote.setHostname(remoteAET);
        remote.setPort(remotePort);
        // Dedicated executors for this device, shut down at the end of the call.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        device.setExecutor(executorService);
        device.setScheduledExecutor(scheduledExecutor);

        EnumSet<QueryOption> queryOptions = EnumSet.noneOf(QueryOption.class);
        // The options set is non-empty only when fuzzy matching is requested; DicomHelper passes
        // false, so that path adds no extended negotiation.
        if (fuzzySemanticPersonNameMatching) {
            queryOptions.add(QueryOption.FUZZY);
        }
        QueryModel model = QueryModel.MWL;

        pcc.addPresentationContext(new PresentationContext(1, model.sopClassUid,
                TRANSFER_SYNTAXES));

        if (!queryOptions.isEmpty()) {
            // For MWL this also adds RELATIONAL and DATETIME, since its level is null, before the
            // options are encoded into the extended negotiation for the SOP class.
            model.addQueryOptions(queryOptions);
            pcc.addExtendedNegotiation(new ExtendedNegotiation(model.sopClassUid,
                    QueryOption.toExtendedNegotiationInformation(queryOptions)));
        }

        // MWL has no level, so worklist queries carry no QueryRetrieveLevel.
        String ql = model.queryLevel;
        if (ql != null)
            findAttributes.setString(Tag.QueryRetrieveLevel, VR.CS, ql);

        try {
            association = ae.connect(conn, remote, pcc);
            DimseRSPHandler rspHandler = createFindHandler(association.nextMessageID(), queryCallback);
            // Priority 0 is medium; the handler holds the message ID taken just above so responses
            // are matched to this request.
            association.cfind(model.sopClassUid, 0,
                    findAttributes, null, rspHandler);
        } catch (IOException e) {
            e.printStackTrace();
            if (queryCallback != null) queryCallback.onError(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (queryCallback != null) queryCallback.onError(e);
        } catch (IncompatibleConnectionException e) {
            e.printStackTrace();
            if (queryCallback != null) queryCallback.onError(e);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            if (queryCallback != null) queryCallback.onError(e);
        } finally {
            // Release is tried only on an open association, and waiting for outstanding responses
            // first lets every pending result reach the callback before it closes.
            try {
                if (association != null && association.isReadyForDataTransfer()) {
                    association.waitForOutstandingRSP();
                    association.release();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (queryCallback != null) queryCallback.onError(e);
            } catch (IOException e) {
                e.printStackTrace();
                if (queryCallback != null) queryCallback.onError(e);
            }
        }
        // shutdown lets tasks already queued finish rather than cancelling them.
        executorService.shutdown();
        scheduledExecutor.shutdown();
    }

    private static DimseRSPHandler createFindHandler(final int messageID, final QueryCallback callback)  {
        return new DimseRSPHandler(messageID) {

            @Override
            public void onDimseRSP(Association as, Attributes cmd, Attributes data) {
                super.onDimseRSP(as, cmd, data);
                if (callback != null) callback.onResult(data);
            }

        };
    }
}
