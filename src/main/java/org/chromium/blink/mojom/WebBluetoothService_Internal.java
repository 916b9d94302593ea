/*
 * Encodes, decodes and routes the thirteen messages of the WebBluetoothService Mojo interface. On
 * the calling side, Proxy packs each method's arguments into a params Struct and sends it under a
 * MessageHeader carrying the method ordinal. For two-way methods it also registers a
 * ForwardToCallback, which decodes the matching ResponseParams and passes the fields to the
 * caller's callback. On the serving side, Stub checks the header flags, picks the params class by
 * ordinal, decodes it and calls the implementation. For two-way methods, Stub hands the
 * implementation a ProxyToResponder that encodes the reply under the same ordinal and the incoming
 * request id. The ordinal constants, the per-reply header values and the field offsets are the
 * contract between these pieces, so each writer and its reader must change together.
 */
package org.chromium.blink.mojom;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.chromium.bluetooth.mojom.Uuid;
import org.chromium.mojo.bindings.AssociatedInterfaceNotSupported;
import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.DeserializationException;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.MessageHeader;
import org.chromium.mojo.bindings.MessageReceiver;
import org.chromium.mojo.bindings.MessageReceiverWithResponder;
import org.chromium.mojo.bindings.ServiceMessage;
import org.chromium.mojo.bindings.SideEffectFreeCloseable;
import org.chromium.mojo.bindings.Struct;
import org.chromium.mojo.system.Core;

/**
 * Has only static members and nested classes. The ordinals, the MANAGER factory and every params,
 * response, proxy and stub type live here, and none of the nested classes is public, so they are
 * reachable only from the org.chromium.blink.mojom package or from this class.
 */
class WebBluetoothService_Internal {

   /**
    * Factory for this interface. buildProxy wraps a MessageReceiverWithResponder in a new Proxy,
    * buildStub wraps an implementation in a new Stub, and buildArray creates typed arrays. Both
    * Stub entry points pass this same instance to the interface-control helpers, so the name and
    * version below are the ones those helpers work with.
    */
   public static final Interface.Manager<WebBluetoothService, WebBluetoothService.Proxy> MANAGER =
           new Interface.Manager<WebBluetoothService, WebBluetoothService.Proxy>() {
               @Override
               public String getName() {
                   // Fixed qualified interface name returned by the manager. It is a literal, so
                   // it does not follow the Java package or class name if either is renamed.
                   return "blink::mojom::WebBluetoothService";
               }

               @Override
               public int getVersion() {
                   // Interface version 0. In the same way, every params and response struct below
                   // lists only a version 0 header in its VERSION_ARRAY.
                   return 0;
               }

               @Override
               public Proxy buildProxy(Core core,
                       MessageReceiverWithResponder messageReceiver) {
                   // Each call makes a fresh Proxy over the given core and receiver. The Proxy
                   // itself adds no fields beyond what AbstractProxy keeps.
                   return new Proxy(core, messageReceiver);
               }

               @Override
               public Stub buildStub(Core core, WebBluetoothService impl) {
                   // The Stub stores the implementation and reaches it later through getImpl()
                   // when it dispatches decoded calls.
                   return new Stub(core, impl);
               }

               @Override
               public WebBluetoothService[] buildArray(int size) {
                   // Returns an array of the given length filled with null references. A negative
                   // size throws NegativeArraySizeException, as for any Java array creation.
                   return new WebBluetoothService[size];
               }
           };



    /**
     * Method ordinals. Proxy writes an ordinal as the header type, Stub switches on it, and each
     * ProxyToResponder and ForwardToCallback repeats it as a literal first header argument.
     * Renumbering a method therefore means editing all of these places together.
     */
    private static final int SET_CLIENT_ORDINAL = 0;


    /**
     * Two-way method: its reply travels back with header type 1 and is matched to the caller's
     * callback through the request id.
     */
    private static final int REQUEST_DEVICE_ORDINAL = 1;


    private static final int REMOTE_SERVER_CONNECT_ORDINAL = 2;


    /**
     * One of only two one-way ordinals, the other being SET_CLIENT_ORDINAL. Proxy sends it with a
     * plain MessageHeader, and Stub handles it in accept, not in acceptWithResponder.
     */
    private static final int REMOTE_SERVER_DISCONNECT_ORDINAL = 3;


    private static final int REMOTE_SERVER_GET_PRIMARY_SERVICES_ORDINAL = 4;


    /**
     * Like the server and descriptor queries, this carries a quantity int and an optional Uuid
     * pointer in its params.
     */
    private static final int REMOTE_SERVICE_GET_CHARACTERISTICS_ORDINAL = 5;


    private static final int REMOTE_CHARACTERISTIC_READ_VALUE_ORDINAL = 6;


    private static final int REMOTE_CHARACTERISTIC_WRITE_VALUE_ORDINAL = 7;


    private static final int REMOTE_CHARACTERISTIC_START_NOTIFICATIONS_ORDINAL = 8;


    /**
     * Still two-way although its reply struct has no fields; the empty reply with header type 9 is
     * what signals completion to the caller.
     */
    private static final int REMOTE_CHARACTERISTIC_STOP_NOTIFICATIONS_ORDINAL = 9;


    private static final int REMOTE_CHARACTERISTIC_GET_DESCRIPTORS_ORDINAL = 10;


    private static final int REMOTE_DESCRIPTOR_READ_VALUE_ORDINAL = 11;


    /**
     * Highest ordinal. Stub.acceptWithResponder has a case for it, and the literal 12 in its
     * response headers must follow this value.
     */
    private static final int REMOTE_DESCRIPTOR_WRITE_VALUE_ORDINAL = 12;



    /**
     * Caller-side receiver for the requestDevice reply. Proxy.requestDevice creates one per call
     * and passes it to acceptWithResponder. accept then turns the reply message into one
     * invocation of the caller's two-argument callback.
     */
    static class WebBluetoothServiceRequestDeviceResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        /**
         * Caller-supplied callback. It runs at most once per accept call, and never when the
         * header check or decoding fails.
         */
        private final WebBluetoothService.RequestDeviceResponse mCallback;

        WebBluetoothServiceRequestDeviceResponseParamsForwardToCallback(
                WebBluetoothService.RequestDeviceResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Accepts only a header whose type is 1 and whose flags value is 2, the same pair
                // that WebBluetoothServiceRequestDeviceResponseParamsProxyToResponder writes.
                // Anything else returns false without touching the callback.
                if (!messageWithHeader.getHeader().validateHeader(1, 2)) {
                    return false;
                }
                // A DeserializationException raised while decoding the payload is caught below.
                // The callback therefore only ever sees a fully decoded struct.
                WebBluetoothServiceRequestDeviceResponseParams response = WebBluetoothServiceRequestDeviceResponseParams.deserialize(messageWithHeader.getPayload());
                // The int result is boxed to match the callback's Integer parameter. device can be
                // null, since decode reads its pointer as nullable.
                mCallback.call(response.result, response.device);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Server-side responder given to the implementation's requestDevice. Calling it encodes the
     * reply and sends it through the receiver that came with the request. The reply is tagged with
     * that request's id, so the caller's ForwardToCallback receives it.
     */
    static class WebBluetoothServiceRequestDeviceResponseParamsProxyToResponder implements WebBluetoothService.RequestDeviceResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        /**
         * Request id copied from the incoming header. Echoing it in the reply header is what pairs
         * this reply with its request on the caller's side.
         */
        private final long mRequestId;

        WebBluetoothServiceRequestDeviceResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, WebBluetoothDevice device) {
            WebBluetoothServiceRequestDeviceResponseParams _response = new WebBluetoothServiceRequestDeviceResponseParams();
            // Auto-unboxing Integer into the int field means a null result throws
            // NullPointerException here, before any message is built or sent.
            _response.result = result;
            _response.device = device;
            // Type 1 and flags 2 must equal what
            // WebBluetoothServiceRequestDeviceResponseParamsForwardToCallback.accept validates, or
            // the caller's side rejects the reply. mRequestId fills the third header slot.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    1,
                                    2,
                                    mRequestId));
            // The boolean returned by accept is not checked, so the implementation gets no signal
            // if the reply is refused.
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Wire form of the requestDevice reply, 24 bytes in all. The first 8 bytes hold the data
     * header, the int result sits at offset 8 with bytes 12 to 15 unused, and the device pointer
     * is at offset 16.
     */
    static final class WebBluetoothServiceRequestDeviceResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        /**
         * A single accepted header, size 24 and version 0. decode passes this array to
         * readAndValidateDataHeader, so this entry is the only place where the accepted size and
         * version are stated.
         */
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        /**
         * Header that encode writes; it is the sole VERSION_ARRAY entry.
         */
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public WebBluetoothDevice device;


        /**
         * Used by decode with the version read from the incoming header. The public constructor
         * below fixes the version at 0 for replies built locally.
         */
        private WebBluetoothServiceRequestDeviceResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRequestDeviceResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRequestDeviceResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        /**
         * A null buffer yields null instead of an exception. Otherwise the bytes are wrapped in a
         * Message with a new empty ArrayList as its second argument and decoded from the start.
         */
        public static WebBluetoothServiceRequestDeviceResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRequestDeviceResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            // Raises the decoder's nesting depth while this struct is read and lowers it in the
            // finally block, so the count stays balanced even when a read throws.
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRequestDeviceResponseParams result = new WebBluetoothServiceRequestDeviceResponseParams(mainDataHeader.elementsOrVersion);
                // Each field sits behind a version guard. All fields here exist from version 0, so
                // any non-negative version reads every field.
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    // The raw int goes to WebBluetoothResult.validate before the struct is
                    // returned, so the result code is checked against that type as part of
                    // decoding.
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // The pointer at offset 16 is read as nullable (true), so a reply without a
                    // device is accepted. encode writes the device with the same offset and flag.
                    Decoder decoder1 = decoder0.readPointer(16, true);
                    result.device = WebBluetoothDevice.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            // Writes the size-24, version-0 header. It returns the encoder against which the
            // offsets 8 and 16 below are measured; these are the same offsets decode reads.
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);


            // The offset and nullable flag mirror decode. If one side changes without the other,
            // round trips break.
            encoder.encode(device, 16, true);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRequestDeviceResponseParams other = (WebBluetoothServiceRequestDeviceResponseParams) object;

            if (result != other.result) {
                return false;
            }

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    device, other.device)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            // Folds the device's hash in with the usual multiplier of 31, going through
            // BindingsHelper so that a null device is passed to the helper rather than
            // dereferenced here.
            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(device);

            return result;
        }
    }

    /**
     * Caller-side receiver for the remoteServerConnect reply. It mirrors the requestDevice
     * forwarder, but its callback takes only the result code.
     */
    static class WebBluetoothServiceRemoteServerConnectResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteServerConnectResponse mCallback;

        WebBluetoothServiceRemoteServerConnectResponseParamsForwardToCallback(
                WebBluetoothService.RemoteServerConnectResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Type 2 and flags 2 are the values
                // WebBluetoothServiceRemoteServerConnectResponseParamsProxyToResponder writes. A
                // mismatch returns false, and the callback is not called.
                if (!messageWithHeader.getHeader().validateHeader(2, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteServerConnectResponseParams response = WebBluetoothServiceRemoteServerConnectResponseParams.deserialize(messageWithHeader.getPayload());
                // The connect reply has a single field, so only the decoded result code reaches
                // the callback.
                mCallback.call(response.result);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder the Stub builds for remoteServerConnect. It holds the core, the reply receiver and
     * the request id until the implementation calls it.
     */
    static class WebBluetoothServiceRemoteServerConnectResponseParamsProxyToResponder implements WebBluetoothService.RemoteServerConnectResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteServerConnectResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result) {
            WebBluetoothServiceRemoteServerConnectResponseParams _response = new WebBluetoothServiceRemoteServerConnectResponseParams();
            // Unboxing a null Integer throws NullPointerException here, so the implementation must
            // always pass a result code.
            _response.result = result;
            // Reply header: type 2 equals REMOTE_SERVER_CONNECT_ORDINAL, the flags value 2 is what
            // the matching ForwardToCallback checks, and the stored request id routes the reply to
            // the caller.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    2,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Connect reply: 16 bytes, made of the 8-byte header and the int result at offset 8, with the
     * last 4 bytes unused.
     */
    static final class WebBluetoothServiceRemoteServerConnectResponseParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        /**
         * Size 16 and version 0 are the only header that decode accepts for this reply.
         */
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;


        private WebBluetoothServiceRemoteServerConnectResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServerConnectResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServerConnectResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServerConnectResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServerConnectResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServerConnectResponseParams result = new WebBluetoothServiceRemoteServerConnectResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    // The result code is checked through WebBluetoothResult.validate before the
                    // caller ever sees it.
                    WebBluetoothResult.validate(result.result);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            // Offset 8 must match readInt(8) in decode.
            encoder.encode(result, 8);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServerConnectResponseParams other = (WebBluetoothServiceRemoteServerConnectResponseParams) object;

            if (result != other.result) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);
            return result;
        }
    }

    /**
     * Caller-side receiver for the primary-services reply, which carries a result code and an
     * array of service structs.
     */
    static class WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteServerGetPrimaryServicesResponse mCallback;

        WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsForwardToCallback(
                WebBluetoothService.RemoteServerGetPrimaryServicesResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Accepts type 4 with flags 2, the pair used by
                // WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsProxyToResponder.call;
                // any other header is refused.
                if (!messageWithHeader.getHeader().validateHeader(4, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams response = WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams.deserialize(messageWithHeader.getPayload());
                // services is null when the reply's array pointer was null; otherwise it holds one
                // decoded struct per slot, none of them null, because each element pointer is read
                // as non-nullable.
                mCallback.call(response.result, response.services);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteServerGetPrimaryServices. The implementation calls it once with a result
     * code and the service array to send.
     */
    static class WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsProxyToResponder implements WebBluetoothService.RemoteServerGetPrimaryServicesResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, WebBluetoothRemoteGattService[] services) {
            WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams _response = new WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams();
            _response.result = result;
            // The array reference is stored as given; a null array is sent as a null pointer and
            // arrives as null on the caller's side.
            _response.services = services;
            // Type 4 matches REMOTE_SERVER_GET_PRIMARY_SERVICES_ORDINAL. The request id taken from
            // the incoming header ties this reply to its call.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    4,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Primary-services reply, 24 bytes: header, int result at offset 8, and at offset 16 a
     * nullable pointer to an array of pointers to service structs.
     */
    static final class WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public WebBluetoothRemoteGattService[] services;


        private WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                // The version comes from the validated header and is stored on the new struct
                // before any field is read.
                WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams result = new WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // A null array pointer leaves services null. Otherwise the array header
                    // supplies the element count, and the array is sized from it before its
                    // elements are decoded.
                    Decoder decoder1 = decoder0.readPointer(16, true);
                    if (decoder1 == null) {
                        result.services = null;
                    } else {
                        // Reads the header of the pointer array. The same -1 appears as the last
                        // argument of encodePointerArray in encode.
                        DataHeader si1 = decoder1.readDataHeaderForPointerArray(-1);
                        result.services = new WebBluetoothRemoteGattService[si1.elementsOrVersion];
                        for (int i1 = 0; i1 < si1.elementsOrVersion; ++i1) {
                            // Element i's pointer lies at 8 + 8*i inside the array, just after its
                            // 8-byte header. With 3 services the pointers are at 8, 16 and 24.
                            // false makes each element pointer non-nullable.
                            Decoder decoder2 = decoder1.readPointer(8 + 8 * i1, false);
                            result.services[i1] = WebBluetoothRemoteGattService.decode(decoder2);
                        }
                    }
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);


            // A null array is written as a null pointer, which decode turns back into null. An
            // empty array is instead written as a pointer to a zero-length array and comes back as
            // an empty array.
            if (services == null) {
                encoder.encodeNullPointer(16, true);
            } else {
                // Allocates a pointer array of services.length slots and points offset 16 at it,
                // returning an encoder for that array whose slots are addressed below.
                Encoder encoder1 = encoder.encodePointerArray(services.length, 16, -1);
                for (int i0 = 0; i0 < services.length; ++i0) {

                    // Slot i is written at 8 + 8*i, matching decode, with the non-nullable flag
                    // that decode also uses for each element.
                    encoder1.encode(services[i0], 8 + 8 * i0, false);
                }
            }

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams other = (WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParams) object;

            if (result != other.result) {
                return false;
            }

            // deepEquals compares the arrays element by element through each element's equals, so
            // two separately decoded replies with the same content are equal. Two null arrays are
            // also equal.
            if (!java.util.Arrays.deepEquals(services, other.services)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            // deepHashCode hashes element contents, matching deepEquals above, so equal arrays
            // give equal hash codes.
            result = 31 * result + java.util.Arrays.deepHashCode(services);

            return result;
        }
    }

    /**
     * Caller-side receiver for the characteristics reply. It works like the primary-services
     * forwarder, but uses ordinal 5 and characteristic structs.
     */
    static class WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteServiceGetCharacteristicsResponse mCallback;

        WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsForwardToCallback(
                WebBluetoothService.RemoteServiceGetCharacteristicsResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Only type 5 with flags 2 is accepted, matching the header that
                // WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsProxyToResponder
                // writes.
                if (!messageWithHeader.getHeader().validateHeader(5, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams response = WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams.deserialize(messageWithHeader.getPayload());
                // characteristics is either null or a fully decoded array without null elements.
                mCallback.call(response.result, response.characteristics);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteServiceGetCharacteristics, built by the Stub around the reply receiver
     * and the request id.
     */
    static class WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsProxyToResponder implements WebBluetoothService.RemoteServiceGetCharacteristicsResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, WebBluetoothRemoteGattCharacteristic[] characteristics) {
            WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams _response = new WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams();
            // A null Integer result throws NullPointerException on unboxing here.
            _response.result = result;
            _response.characteristics = characteristics;
            // The header reuses ordinal 5 as its type and carries the stored request id, which is
            // what the caller's pending ForwardToCallback is matched by.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    5,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Characteristics reply, 24 bytes: int result at offset 8 and a nullable pointer at 16 to an
     * array of characteristic struct pointers.
     */
    static final class WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public WebBluetoothRemoteGattCharacteristic[] characteristics;


        private WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams result = new WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Nullable array pointer: a null pointer gives a null array, not an empty one.
                    Decoder decoder1 = decoder0.readPointer(16, true);
                    if (decoder1 == null) {
                        result.characteristics = null;
                    } else {
                        DataHeader si1 = decoder1.readDataHeaderForPointerArray(-1);
                        result.characteristics = new WebBluetoothRemoteGattCharacteristic[si1.elementsOrVersion];
                        for (int i1 = 0; i1 < si1.elementsOrVersion; ++i1) {
                            // Element offsets follow 8 + 8*i; the first two characteristics are
                            // read from offsets 8 and 16 of the array. Each element pointer must
                            // be non-null.
                            Decoder decoder2 = decoder1.readPointer(8 + 8 * i1, false);
                            result.characteristics[i1] = WebBluetoothRemoteGattCharacteristic.decode(decoder2);
                        }
                    }
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);


            // The null and non-null cases mirror decode: a nullable null pointer for a null array,
            // and otherwise a pointer array with one slot per characteristic.
            if (characteristics == null) {
                encoder.encodeNullPointer(16, true);
            } else {
                Encoder encoder1 = encoder.encodePointerArray(characteristics.length, 16, -1);
                for (int i0 = 0; i0 < characteristics.length; ++i0) {

                    // Each characteristic is written non-nullable at 8 + 8*i, the same slot decode
                    // reads.
                    encoder1.encode(characteristics[i0], 8 + 8 * i0, false);
                }
            }

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams other = (WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParams) object;

            if (result != other.result) {
                return false;
            }

            // Content comparison through deepEquals, so two arrays holding equal characteristics
            // are equal, whichever array instances they are.
            if (!java.util.Arrays.deepEquals(characteristics, other.characteristics)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            result = 31 * result + java.util.Arrays.deepHashCode(characteristics);

            return result;
        }
    }

    /**
     * Caller-side receiver for the characteristic read reply, which carries a result code and the
     * raw bytes read.
     */
    static class WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteCharacteristicReadValueResponse mCallback;

        WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsForwardToCallback(
                WebBluetoothService.RemoteCharacteristicReadValueResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Accepts type 6 with flags 2, as written by
                // WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsProxyToResponder.call.
                if (!messageWithHeader.getHeader().validateHeader(6, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteCharacteristicReadValueResponseParams response = WebBluetoothServiceRemoteCharacteristicReadValueResponseParams.deserialize(messageWithHeader.getPayload());
                // The result code and the byte array are passed on exactly as decoded.
                mCallback.call(response.result, response.value);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteCharacteristicReadValue. Calling it sends the result and value back
     * under ordinal 6 and the stored request id.
     */
    static class WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsProxyToResponder implements WebBluetoothService.RemoteCharacteristicReadValueResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, byte[] value) {
            WebBluetoothServiceRemoteCharacteristicReadValueResponseParams _response = new WebBluetoothServiceRemoteCharacteristicReadValueResponseParams();
            _response.result = result;
            // Only the array reference is stored on the params; encoding happens in the
            // serializeWithHeader call that follows.
            _response.value = value;
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    6,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Read-value reply, 24 bytes: int result at offset 8 and a pointer to the byte array at offset
     * 16.
     */
    static final class WebBluetoothServiceRemoteCharacteristicReadValueResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public byte[] value;


        private WebBluetoothServiceRemoteCharacteristicReadValueResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicReadValueResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicReadValueResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicReadValueResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicReadValueResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicReadValueResponseParams result = new WebBluetoothServiceRemoteCharacteristicReadValueResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Reads the byte array through the pointer at offset 16 with the arguments 1
                    // and -1. encode passes the same pair, while the write-value params use 0 as
                    // the middle argument.
                    result.value = decoder0.readBytes(16, 1, -1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);



            // Arguments 16, 1 and -1 mirror readBytes in decode; changing one side alone breaks
            // the round trip.
            encoder.encode(value, 16, 1, -1);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicReadValueResponseParams other = (WebBluetoothServiceRemoteCharacteristicReadValueResponseParams) object;

            if (result != other.result) {
                return false;
            }

            // Arrays.equals compares bytes by content, so equal bytes in distinct arrays count as
            // equal, and two null arrays are equal as well.
            if (!java.util.Arrays.equals(value, other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            // Arrays.hashCode is content-based and returns 0 for a null array, which is consistent
            // with Arrays.equals in equals.
            result = 31 * result + java.util.Arrays.hashCode(value);

            return result;
        }
    }

    /**
     * Caller-side receiver for the characteristic write reply, which carries only a result code.
     */
    static class WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteCharacteristicWriteValueResponse mCallback;

        WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsForwardToCallback(
                WebBluetoothService.RemoteCharacteristicWriteValueResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Type 7 with flags 2 is what
                // WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsProxyToResponder
                // writes; any other header is refused.
                if (!messageWithHeader.getHeader().validateHeader(7, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams response = WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams.deserialize(messageWithHeader.getPayload());
                mCallback.call(response.result);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteCharacteristicWriteValue. It encodes the result code as a 16-byte reply
     * and addresses it with the incoming request id.
     */
    static class WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsProxyToResponder implements WebBluetoothService.RemoteCharacteristicWriteValueResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result) {
            WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams _response = new WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams();
            // The int field forces unboxing, so a null Integer fails here with
            // NullPointerException.
            _response.result = result;
            // Ordinal 7 as the type and the stored request id; the flags value 2 is checked by the
            // matching forwarder.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    7,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Write-value reply: 16 bytes, the int result at offset 8 followed by 4 unused bytes.
     */
    static final class WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;


        private WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams result = new WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // The result code is read from offset 8 and checked by
                    // WebBluetoothResult.validate before the struct is returned.
                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams other = (WebBluetoothServiceRemoteCharacteristicWriteValueResponseParams) object;

            if (result != other.result) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);
            return result;
        }
    }

    /**
     * Caller-side receiver for the start-notifications reply, which carries only a result code.
     */
    static class WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteCharacteristicStartNotificationsResponse mCallback;

        WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsForwardToCallback(
                WebBluetoothService.RemoteCharacteristicStartNotificationsResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Type 8 with flags 2 must match
                // WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsProxyToResponder.call.
                if (!messageWithHeader.getHeader().validateHeader(8, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams response = WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams.deserialize(messageWithHeader.getPayload());
                mCallback.call(response.result);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteCharacteristicStartNotifications. It holds the core, the receiver and
     * the request id for the single reply.
     */
    static class WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsProxyToResponder implements WebBluetoothService.RemoteCharacteristicStartNotificationsResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result) {
            WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams _response = new WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams();
            _response.result = result;
            // The reply header reuses ordinal 8 and echoes the request id of the incoming
            // start-notifications message.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    8,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Start-notifications reply: 16 bytes, with a single int result at offset 8.
     */
    static final class WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;


        private WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams result = new WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Offset 8 matches encoder.encode(result, 8) in encode.
                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams other = (WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParams) object;

            if (result != other.result) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);
            return result;
        }
    }

    /**
     * Caller-side receiver for the stop-notifications reply, whose struct has no fields.
     */
    static class WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteCharacteristicStopNotificationsResponse mCallback;

        WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsForwardToCallback(
                WebBluetoothService.RemoteCharacteristicStopNotificationsResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // The header check is the only validation: the reply must be type 9 with flags 2.
                if (!messageWithHeader.getHeader().validateHeader(9, 2)) {
                    return false;
                }
                // No payload is decoded. The stop reply struct has no fields, so after the header
                // check the callback runs with no arguments.
                mCallback.call();
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteCharacteristicStopNotifications. Calling it sends an empty reply that
     * acknowledges the request.
     */
    static class WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsProxyToResponder implements WebBluetoothService.RemoteCharacteristicStopNotificationsResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call() {
            // The empty struct is still serialized: its 8-byte header alone forms the reply body,
            // and its arrival is the whole acknowledgement.
            WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams _response = new WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams();
            // Type 9 and the stored request id let the caller's ForwardToCallback match this reply
            // to its call.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    9,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Empty reply: STRUCT_SIZE 8 is the data header alone, with no fields after it.
     */
    static final class WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams extends Struct {

        private static final int STRUCT_SIZE = 8;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(8, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];



        private WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                // There are no fields to read. The struct only keeps the version taken from the
                // validated header.
                WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams result = new WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParams(mainDataHeader.elementsOrVersion);
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            // Still writes the 8-byte header. The returned encoder is not kept, because there are
            // no fields to place.
            encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The hash depends only on the class, matching an equals that treats every instance of
            // the class as equal.
            int result = getClass().hashCode() + 31;

            return result;
        }
    }

    /**
     * Caller-side receiver for the descriptors reply: a result code and an array of descriptor
     * structs.
     */
    static class WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteCharacteristicGetDescriptorsResponse mCallback;

        WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsForwardToCallback(
                WebBluetoothService.RemoteCharacteristicGetDescriptorsResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Only type 10 with flags 2 passes, the pair written by
                // WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsProxyToResponder.
                if (!messageWithHeader.getHeader().validateHeader(10, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams response = WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams.deserialize(messageWithHeader.getPayload());
                // descriptors is null or an array whose every element was decoded from a non-null
                // pointer.
                mCallback.call(response.result, response.descriptors);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteCharacteristicGetDescriptors, bound to one request id.
     */
    static class WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsProxyToResponder implements WebBluetoothService.RemoteCharacteristicGetDescriptorsResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, WebBluetoothRemoteGattDescriptor[] descriptors) {
            WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams _response = new WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams();
            _response.result = result;
            // A null descriptor array is allowed and is encoded as a null pointer.
            _response.descriptors = descriptors;
            // Ordinal 10 as the type, together with the request id copied from the incoming call.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    10,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Descriptors reply, 24 bytes: int result at offset 8 and a nullable pointer at 16 to an array
     * of descriptor struct pointers.
     */
    static final class WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public WebBluetoothRemoteGattDescriptor[] descriptors;


        private WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams result = new WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // A null pointer here gives a null descriptors field. Otherwise the element
                    // count read from the array header sizes the Java array.
                    Decoder decoder1 = decoder0.readPointer(16, true);
                    if (decoder1 == null) {
                        result.descriptors = null;
                    } else {
                        DataHeader si1 = decoder1.readDataHeaderForPointerArray(-1);
                        result.descriptors = new WebBluetoothRemoteGattDescriptor[si1.elementsOrVersion];
                        for (int i1 = 0; i1 < si1.elementsOrVersion; ++i1) {
                            // With 2 descriptors, their pointers are read from offsets 8 and 16 of
                            // the array; both must be non-null.
                            Decoder decoder2 = decoder1.readPointer(8 + 8 * i1, false);
                            result.descriptors[i1] = WebBluetoothRemoteGattDescriptor.decode(decoder2);
                        }
                    }
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);


            // A null array becomes a nullable null pointer; an empty array becomes a zero-length
            // pointer array, and each comes back the same way.
            if (descriptors == null) {
                encoder.encodeNullPointer(16, true);
            } else {
                Encoder encoder1 = encoder.encodePointerArray(descriptors.length, 16, -1);
                for (int i0 = 0; i0 < descriptors.length; ++i0) {

                    encoder1.encode(descriptors[i0], 8 + 8 * i0, false);
                }
            }

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams other = (WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParams) object;

            if (result != other.result) {
                return false;
            }

            // Arrays are compared by their elements' equals through deepEquals, not by array
            // identity.
            if (!java.util.Arrays.deepEquals(descriptors, other.descriptors)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            result = 31 * result + java.util.Arrays.deepHashCode(descriptors);

            return result;
        }
    }

    /**
     * Caller-side receiver for the descriptor read reply: a result code and the bytes read.
     */
    static class WebBluetoothServiceRemoteDescriptorReadValueResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteDescriptorReadValueResponse mCallback;

        WebBluetoothServiceRemoteDescriptorReadValueResponseParamsForwardToCallback(
                WebBluetoothService.RemoteDescriptorReadValueResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Type 11 with flags 2, the pair used by
                // WebBluetoothServiceRemoteDescriptorReadValueResponseParamsProxyToResponder.
                if (!messageWithHeader.getHeader().validateHeader(11, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteDescriptorReadValueResponseParams response = WebBluetoothServiceRemoteDescriptorReadValueResponseParams.deserialize(messageWithHeader.getPayload());
                mCallback.call(response.result, response.value);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteDescriptorReadValue. It sends the result and value under ordinal 11 with
     * the request id it stored.
     */
    static class WebBluetoothServiceRemoteDescriptorReadValueResponseParamsProxyToResponder implements WebBluetoothService.RemoteDescriptorReadValueResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteDescriptorReadValueResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result, byte[] value) {
            WebBluetoothServiceRemoteDescriptorReadValueResponseParams _response = new WebBluetoothServiceRemoteDescriptorReadValueResponseParams();
            // A null Integer result throws NullPointerException on unboxing before anything is
            // sent.
            _response.result = result;
            _response.value = value;
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    11,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Descriptor read reply: same 24-byte layout as the characteristic read reply, with the int
     * result at 8 and the byte array pointer at 16.
     */
    static final class WebBluetoothServiceRemoteDescriptorReadValueResponseParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;
        public byte[] value;


        private WebBluetoothServiceRemoteDescriptorReadValueResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteDescriptorReadValueResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteDescriptorReadValueResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteDescriptorReadValueResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteDescriptorReadValueResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteDescriptorReadValueResponseParams result = new WebBluetoothServiceRemoteDescriptorReadValueResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Uses the same 16, 1, -1 arguments as encode; the write-value params pass 0
                    // in the middle position instead.
                    result.value = decoder0.readBytes(16, 1, -1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);



            encoder.encode(value, 16, 1, -1);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteDescriptorReadValueResponseParams other = (WebBluetoothServiceRemoteDescriptorReadValueResponseParams) object;

            if (result != other.result) {
                return false;
            }

            // Content equality of the bytes; null equals null.
            if (!java.util.Arrays.equals(value, other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);

            result = 31 * result + java.util.Arrays.hashCode(value);

            return result;
        }
    }

    /**
     * Caller-side receiver for the descriptor write reply, which carries only a result code.
     */
    static class WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsForwardToCallback
            extends SideEffectFreeCloseable implements MessageReceiver {
        private final WebBluetoothService.RemoteDescriptorWriteValueResponse mCallback;

        WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsForwardToCallback(
                WebBluetoothService.RemoteDescriptorWriteValueResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                // Type 12 with flags 2, matching the last ordinal and the response header that
                // WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsProxyToResponder
                // writes.
                if (!messageWithHeader.getHeader().validateHeader(12, 2)) {
                    return false;
                }
                WebBluetoothServiceRemoteDescriptorWriteValueResponseParams response = WebBluetoothServiceRemoteDescriptorWriteValueResponseParams.deserialize(messageWithHeader.getPayload());
                mCallback.call(response.result);
                return true;
            } catch (DeserializationException e) {
                return false;
            }
        }
    }

    /**
     * Responder for remoteDescriptorWriteValue, created per incoming request by
     * Stub.acceptWithResponder.
     */
    static class WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsProxyToResponder implements WebBluetoothService.RemoteDescriptorWriteValueResponse {

        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;

        WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }


        @Override
        public void call(Integer result) {
            WebBluetoothServiceRemoteDescriptorWriteValueResponseParams _response = new WebBluetoothServiceRemoteDescriptorWriteValueResponseParams();
            _response.result = result;
            // The reply goes out as type 12 carrying the request id from the incoming message.
            ServiceMessage _message =
                    _response.serializeWithHeader(
                            mCore, new MessageHeader(
                                    12,
                                    2,
                                    mRequestId));
            mMessageReceiver.accept(_message);
        }

    }

    /**
     * Descriptor write reply: 16 bytes, with one int result at offset 8.
     */
    static final class WebBluetoothServiceRemoteDescriptorWriteValueResponseParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public int result;


        private WebBluetoothServiceRemoteDescriptorWriteValueResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteDescriptorWriteValueResponseParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteDescriptorWriteValueResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteDescriptorWriteValueResponseParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteDescriptorWriteValueResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteDescriptorWriteValueResponseParams result = new WebBluetoothServiceRemoteDescriptorWriteValueResponseParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // The decoded code is checked by WebBluetoothResult.validate as part of
                    // decoding.
                    result.result = decoder0.readInt(8);
                    WebBluetoothResult.validate(result.result);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(result, 8);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteDescriptorWriteValueResponseParams other = (WebBluetoothServiceRemoteDescriptorWriteValueResponseParams) object;

            if (result != other.result) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(result);
            return result;
        }
    }

    /**
     * Payload of the one-way setClient call: one AssociatedInterfaceNotSupported field at offset 8
     * of a 16-byte struct.
     */
    static final class WebBluetoothServiceSetClientParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public AssociatedInterfaceNotSupported client;


        private WebBluetoothServiceSetClientParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceSetClientParams() {
            this(0);
        }



        public static WebBluetoothServiceSetClientParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceSetClientParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceSetClientParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceSetClientParams result = new WebBluetoothServiceSetClientParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Read as non-nullable (false); encode writes the field at the same offset
                    // with the same flag.
                    result.client = decoder0.readAssociatedServiceInterfaceNotSupported(8, false);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(client, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceSetClientParams other = (WebBluetoothServiceSetClientParams) object;

            // Compared through BindingsHelper.equals, so a null client on one side is handled by
            // that helper rather than dereferenced here.
            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    client, other.client)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(client);
            return result;
        }
    }

    /**
     * Payload of requestDevice: a single non-nullable pointer at offset 8 to the options struct,
     * 16 bytes in all.
     */
    static final class WebBluetoothServiceRequestDeviceParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public WebBluetoothRequestDeviceOptions options;


        private WebBluetoothServiceRequestDeviceParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRequestDeviceParams() {
            this(0);
        }



        public static WebBluetoothServiceRequestDeviceParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRequestDeviceParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRequestDeviceParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRequestDeviceParams result = new WebBluetoothServiceRequestDeviceParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Non-nullable pointer; the options struct's own layout is decoded by
                    // WebBluetoothRequestDeviceOptions.decode.
                    Decoder decoder1 = decoder0.readPointer(8, false);
                    result.options = WebBluetoothRequestDeviceOptions.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            // Offset 8 and false mirror readPointer(8, false) in decode.
            encoder.encode(options, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRequestDeviceParams other = (WebBluetoothServiceRequestDeviceParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    options, other.options)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(options);
            return result;
        }
    }

    /**
     * Payload of remoteServerConnect: a non-nullable pointer at offset 8 to the device id struct.
     */
    static final class WebBluetoothServiceRemoteServerConnectParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public WebBluetoothDeviceId deviceId;


        private WebBluetoothServiceRemoteServerConnectParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServerConnectParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServerConnectParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServerConnectParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServerConnectParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServerConnectParams result = new WebBluetoothServiceRemoteServerConnectParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // The device id struct is decoded by WebBluetoothDeviceId.decode from a
                    // non-nullable pointer.
                    Decoder decoder1 = decoder0.readPointer(8, false);
                    result.deviceId = WebBluetoothDeviceId.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(deviceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServerConnectParams other = (WebBluetoothServiceRemoteServerConnectParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    deviceId, other.deviceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(deviceId);
            return result;
        }
    }

    /**
     * Payload of the one-way remoteServerDisconnect, laid out like the connect params: 16 bytes
     * holding one non-nullable device id pointer at offset 8.
     */
    static final class WebBluetoothServiceRemoteServerDisconnectParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public WebBluetoothDeviceId deviceId;


        private WebBluetoothServiceRemoteServerDisconnectParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServerDisconnectParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServerDisconnectParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServerDisconnectParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServerDisconnectParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServerDisconnectParams result = new WebBluetoothServiceRemoteServerDisconnectParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Same read as in the connect params: a non-nullable pointer at 8, decoded by
                    // WebBluetoothDeviceId.decode.
                    Decoder decoder1 = decoder0.readPointer(8, false);
                    result.deviceId = WebBluetoothDeviceId.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(deviceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServerDisconnectParams other = (WebBluetoothServiceRemoteServerDisconnectParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    deviceId, other.deviceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(deviceId);
            return result;
        }
    }

    /**
     * Payload of remoteServerGetPrimaryServices, 32 bytes: device id pointer at offset 8, quantity
     * int at 16 followed by 4 unused bytes, and a nullable Uuid pointer at 24.
     */
    static final class WebBluetoothServiceRemoteServerGetPrimaryServicesParams extends Struct {

        private static final int STRUCT_SIZE = 32;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(32, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public WebBluetoothDeviceId deviceId;
        public int quantity;
        public Uuid servicesUuid;


        private WebBluetoothServiceRemoteServerGetPrimaryServicesParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServerGetPrimaryServicesParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServerGetPrimaryServicesParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServerGetPrimaryServicesParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServerGetPrimaryServicesParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServerGetPrimaryServicesParams result = new WebBluetoothServiceRemoteServerGetPrimaryServicesParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {

                    Decoder decoder1 = decoder0.readPointer(8, false);
                    result.deviceId = WebBluetoothDeviceId.decode(decoder1);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // The quantity int is read and then passed to
                    // WebBluetoothGattQueryQuantity.validate, so it is checked against that type
                    // during decoding.
                    result.quantity = decoder0.readInt(16);
                    WebBluetoothGattQueryQuantity.validate(result.quantity);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Nullable (true): servicesUuid may be absent, and decode then leaves it to
                    // Uuid.decode with whatever decoder readPointer returned.
                    Decoder decoder1 = decoder0.readPointer(24, true);
                    result.servicesUuid = Uuid.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            // Offsets 8, 16 and 24 and the nullable flags must stay in step with decode and with
            // STRUCT_SIZE 32.
            encoder.encode(deviceId, 8, false);


            encoder.encode(quantity, 16);


            encoder.encode(servicesUuid, 24, true);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServerGetPrimaryServicesParams other = (WebBluetoothServiceRemoteServerGetPrimaryServicesParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    deviceId, other.deviceId)) {
                return false;
            }

            if (quantity != other.quantity) {
                return false;
            }

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    servicesUuid, other.servicesUuid)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(deviceId);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(quantity);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(servicesUuid);
            return result;
        }
    }

    /**
     * Payload of remoteServiceGetCharacteristics, 32 bytes: a non-nullable string pointer at 8,
     * quantity at 16, and a nullable Uuid pointer at 24.
     */
    static final class WebBluetoothServiceRemoteServiceGetCharacteristicsParams extends Struct {

        private static final int STRUCT_SIZE = 32;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(32, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String serviceInstanceId;
        public int quantity;
        public Uuid characteristicsUuid;


        private WebBluetoothServiceRemoteServiceGetCharacteristicsParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteServiceGetCharacteristicsParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteServiceGetCharacteristicsParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteServiceGetCharacteristicsParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteServiceGetCharacteristicsParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteServiceGetCharacteristicsParams result = new WebBluetoothServiceRemoteServiceGetCharacteristicsParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    // The service instance id is read as a non-nullable string from offset 8.
                    result.serviceInstanceId = decoder0.readString(8, false);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.quantity = decoder0.readInt(16);
                    // Same quantity check as the primary-services params, through
                    // WebBluetoothGattQueryQuantity.validate.
                    WebBluetoothGattQueryQuantity.validate(result.quantity);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // A nullable pointer, so characteristicsUuid may be missing from the message.
                    Decoder decoder1 = decoder0.readPointer(24, true);
                    result.characteristicsUuid = Uuid.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(serviceInstanceId, 8, false);


            encoder.encode(quantity, 16);


            encoder.encode(characteristicsUuid, 24, true);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteServiceGetCharacteristicsParams other = (WebBluetoothServiceRemoteServiceGetCharacteristicsParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    serviceInstanceId, other.serviceInstanceId)) {
                return false;
            }

            if (quantity != other.quantity) {
                return false;
            }

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicsUuid, other.characteristicsUuid)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(serviceInstanceId);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(quantity);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicsUuid);
            return result;
        }
    }

    /**
     * Payload of remoteCharacteristicReadValue: 16 bytes holding a single non-nullable string
     * pointer at offset 8.
     */
    static final class WebBluetoothServiceRemoteCharacteristicReadValueParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String characteristicInstanceId;


        private WebBluetoothServiceRemoteCharacteristicReadValueParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicReadValueParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicReadValueParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicReadValueParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicReadValueParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicReadValueParams result = new WebBluetoothServiceRemoteCharacteristicReadValueParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Non-nullable string read; encode uses the same offset 8 and flag false.
                    result.characteristicInstanceId = decoder0.readString(8, false);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(characteristicInstanceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicReadValueParams other = (WebBluetoothServiceRemoteCharacteristicReadValueParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicInstanceId, other.characteristicInstanceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicInstanceId);
            return result;
        }
    }

    /**
     * Payload of remoteCharacteristicWriteValue, 24 bytes: the instance id string pointer at 8 and
     * the byte array pointer at 16.
     */
    static final class WebBluetoothServiceRemoteCharacteristicWriteValueParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String characteristicInstanceId;
        public byte[] value;


        private WebBluetoothServiceRemoteCharacteristicWriteValueParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicWriteValueParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicWriteValueParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicWriteValueParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicWriteValueParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicWriteValueParams result = new WebBluetoothServiceRemoteCharacteristicWriteValueParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    result.characteristicInstanceId = decoder0.readString(8, false);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Middle argument 0 here, whereas the read-value replies pass 1; encode below
                    // uses the same 0, so both sides agree.
                    result.value = decoder0.readBytes(16, 0, -1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(characteristicInstanceId, 8, false);



            // Mirrors readBytes(16, 0, -1) in decode.
            encoder.encode(value, 16, 0, -1);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicWriteValueParams other = (WebBluetoothServiceRemoteCharacteristicWriteValueParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicInstanceId, other.characteristicInstanceId)) {
                return false;
            }

            if (!java.util.Arrays.equals(value, other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicInstanceId);

            result = 31 * result + java.util.Arrays.hashCode(value);

            return result;
        }
    }

    /**
     * Payload of remoteCharacteristicStartNotifications: one non-nullable string pointer at offset
     * 8 of a 16-byte struct.
     */
    static final class WebBluetoothServiceRemoteCharacteristicStartNotificationsParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String characteristicInstanceId;


        private WebBluetoothServiceRemoteCharacteristicStartNotificationsParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicStartNotificationsParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicStartNotificationsParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicStartNotificationsParams result = new WebBluetoothServiceRemoteCharacteristicStartNotificationsParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Read as a non-nullable string, like the other single-id params.
                    result.characteristicInstanceId = decoder0.readString(8, false);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(characteristicInstanceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicStartNotificationsParams other = (WebBluetoothServiceRemoteCharacteristicStartNotificationsParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicInstanceId, other.characteristicInstanceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicInstanceId);
            return result;
        }
    }

    /**
     * Payload of remoteCharacteristicStopNotifications; same 16-byte layout with one string
     * pointer at offset 8.
     */
    static final class WebBluetoothServiceRemoteCharacteristicStopNotificationsParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String characteristicInstanceId;


        private WebBluetoothServiceRemoteCharacteristicStopNotificationsParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicStopNotificationsParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicStopNotificationsParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicStopNotificationsParams result = new WebBluetoothServiceRemoteCharacteristicStopNotificationsParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    result.characteristicInstanceId = decoder0.readString(8, false);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(characteristicInstanceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicStopNotificationsParams other = (WebBluetoothServiceRemoteCharacteristicStopNotificationsParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicInstanceId, other.characteristicInstanceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicInstanceId);
            return result;
        }
    }

    /**
     * Payload of remoteCharacteristicGetDescriptors, 32 bytes: the characteristicsInstanceId
     * string pointer at 8, quantity at 16 and a nullable descriptorUuid pointer at 24.
     */
    static final class WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams extends Struct {

        private static final int STRUCT_SIZE = 32;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(32, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String characteristicsInstanceId;
        public int quantity;
        public Uuid descriptorUuid;


        private WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams result = new WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    result.characteristicsInstanceId = decoder0.readString(8, false);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    result.quantity = decoder0.readInt(16);
                    // Quantity is validated exactly as in the service and characteristic queries.
                    WebBluetoothGattQueryQuantity.validate(result.quantity);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {

                    // Nullable pointer, so descriptorUuid may be absent from the message.
                    Decoder decoder1 = decoder0.readPointer(24, true);
                    result.descriptorUuid = Uuid.decode(decoder1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(characteristicsInstanceId, 8, false);


            encoder.encode(quantity, 16);


            encoder.encode(descriptorUuid, 24, true);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams other = (WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    characteristicsInstanceId, other.characteristicsInstanceId)) {
                return false;
            }

            if (quantity != other.quantity) {
                return false;
            }

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    descriptorUuid, other.descriptorUuid)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(characteristicsInstanceId);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(quantity);

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(descriptorUuid);
            return result;
        }
    }

    /**
     * Payload of remoteDescriptorReadValue: one non-nullable string pointer at offset 8 of a
     * 16-byte struct.
     */
    static final class WebBluetoothServiceRemoteDescriptorReadValueParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String descriptorInstanceId;


        private WebBluetoothServiceRemoteDescriptorReadValueParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteDescriptorReadValueParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteDescriptorReadValueParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteDescriptorReadValueParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteDescriptorReadValueParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteDescriptorReadValueParams result = new WebBluetoothServiceRemoteDescriptorReadValueParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    result.descriptorInstanceId = decoder0.readString(8, false);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(descriptorInstanceId, 8, false);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteDescriptorReadValueParams other = (WebBluetoothServiceRemoteDescriptorReadValueParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    descriptorInstanceId, other.descriptorInstanceId)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(descriptorInstanceId);
            return result;
        }
    }

    /**
     * Payload of remoteDescriptorWriteValue, 24 bytes: the descriptor id string pointer at 8 and
     * the byte array pointer at 16.
     */
    static final class WebBluetoothServiceRemoteDescriptorWriteValueParams extends Struct {

        private static final int STRUCT_SIZE = 24;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[] {new DataHeader(24, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String descriptorInstanceId;
        public byte[] value;


        private WebBluetoothServiceRemoteDescriptorWriteValueParams(int version) {
            super(STRUCT_SIZE, version);
        }


        public WebBluetoothServiceRemoteDescriptorWriteValueParams() {
            this(0);
        }



        public static WebBluetoothServiceRemoteDescriptorWriteValueParams deserialize(Message message) {
            return decode(new Decoder(message));
        }

        public static WebBluetoothServiceRemoteDescriptorWriteValueParams deserialize(ByteBuffer data) {
            if (data == null) {
                return null;
            }
            return deserialize(new Message(data, new ArrayList<>()));
        }

        @SuppressWarnings("unchecked")
        public static WebBluetoothServiceRemoteDescriptorWriteValueParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            decoder0.increaseStackDepth();
            try {
                DataHeader mainDataHeader = decoder0.readAndValidateDataHeader(VERSION_ARRAY);
                WebBluetoothServiceRemoteDescriptorWriteValueParams result = new WebBluetoothServiceRemoteDescriptorWriteValueParams(mainDataHeader.elementsOrVersion);
                if (mainDataHeader.elementsOrVersion >= 0) {


                    result.descriptorInstanceId = decoder0.readString(8, false);
                }

                if (mainDataHeader.elementsOrVersion >= 0) {


                    // Same 0 middle argument as the characteristic write params, mirrored by
                    // encode.
                    result.value = decoder0.readBytes(16, 0, -1);
                }
                return result;
            } finally {
                decoder0.decreaseStackDepth();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected final void encode(Encoder encoder0) {
            Encoder encoder = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);

            encoder.encode(descriptorInstanceId, 8, false);



            encoder.encode(value, 16, 0, -1);

        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            WebBluetoothServiceRemoteDescriptorWriteValueParams other = (WebBluetoothServiceRemoteDescriptorWriteValueParams) object;

            if (!org.chromium.mojo.bindings.BindingsHelper.equals(
                    descriptorInstanceId, other.descriptorInstanceId)) {
                return false;
            }

            if (!java.util.Arrays.equals(value, other.value)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = getClass().hashCode() + 31;

            result = 31 * result + org.chromium.mojo.bindings.BindingsHelper.hashCode(descriptorInstanceId);

            result = 31 * result + java.util.Arrays.hashCode(value);

            return result;
        }
    }

    /**
     * Caller-side WebBluetoothService. Each method fills the matching params struct, serializes it
     * with the proxy handler's core and gives it to the handler's receiver. The two one-way
     * methods use accept; the eleven two-way methods use acceptWithResponder with a new
     * ForwardToCallback wrapping the caller's callback.
     */
    static final class Proxy extends Interface.AbstractProxy
            implements WebBluetoothService.Proxy {
        Proxy(Core core, MessageReceiverWithResponder messageReceiver) {
            super(core, messageReceiver);
        }


        @Override
        public void setClient(AssociatedInterfaceNotSupported client) {
            WebBluetoothServiceSetClientParams _message = new WebBluetoothServiceSetClientParams();
            _message.client = client;
            // The single-argument MessageHeader is the form Stub.accept expects, since that path
            // validates against MessageHeader.NO_FLAG. No reply is awaited.
            getProxyHandler().getMessageReceiver().accept(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(SET_CLIENT_ORDINAL)));
        }


        @Override
        public void requestDevice(WebBluetoothRequestDeviceOptions options,
                WebBluetoothService.RequestDeviceResponse callback) {
            WebBluetoothServiceRequestDeviceParams _message = new WebBluetoothServiceRequestDeviceParams();
            _message.options = options;
            // Sets MESSAGE_EXPECTS_RESPONSE_FLAG and writes 0 as the request id. The
            // ForwardToCallback passed alongside is what receives and decodes the eventual reply.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REQUEST_DEVICE_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRequestDeviceResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteServerConnect(WebBluetoothDeviceId deviceId,
                WebBluetoothService.RemoteServerConnectResponse callback) {
            WebBluetoothServiceRemoteServerConnectParams _message = new WebBluetoothServiceRemoteServerConnectParams();
            _message.deviceId = deviceId;
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_SERVER_CONNECT_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteServerConnectResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteServerDisconnect(WebBluetoothDeviceId deviceId) {
            WebBluetoothServiceRemoteServerDisconnectParams _message = new WebBluetoothServiceRemoteServerDisconnectParams();
            _message.deviceId = deviceId;
            // One-way like setClient: there is no callback, so the caller gets no confirmation
            // that the disconnect was handled.
            getProxyHandler().getMessageReceiver().accept(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(REMOTE_SERVER_DISCONNECT_ORDINAL)));
        }


        @Override
        public void remoteServerGetPrimaryServices(WebBluetoothDeviceId deviceId, int quantity, Uuid servicesUuid,
                WebBluetoothService.RemoteServerGetPrimaryServicesResponse callback) {
            WebBluetoothServiceRemoteServerGetPrimaryServicesParams _message = new WebBluetoothServiceRemoteServerGetPrimaryServicesParams();
            _message.deviceId = deviceId;
            // quantity is sent as a raw int; the receiving side checks it with
            // WebBluetoothGattQueryQuantity.validate when it decodes the params.
            _message.quantity = quantity;
            _message.servicesUuid = servicesUuid;
            // The ordinal in the header selects the params decoder in Stub, and the forwarder
            // checks the reply's type 4 against the same method.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_SERVER_GET_PRIMARY_SERVICES_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteServiceGetCharacteristics(String serviceInstanceId, int quantity, Uuid characteristicsUuid,
                WebBluetoothService.RemoteServiceGetCharacteristicsResponse callback) {
            WebBluetoothServiceRemoteServiceGetCharacteristicsParams _message = new WebBluetoothServiceRemoteServiceGetCharacteristicsParams();
            _message.serviceInstanceId = serviceInstanceId;
            _message.quantity = quantity;
            _message.characteristicsUuid = characteristicsUuid;
            // Two-way: the callback receives the result code and the characteristics array once
            // the type-5 reply arrives.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_SERVICE_GET_CHARACTERISTICS_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteCharacteristicReadValue(String characteristicInstanceId,
                WebBluetoothService.RemoteCharacteristicReadValueResponse callback) {
            WebBluetoothServiceRemoteCharacteristicReadValueParams _message = new WebBluetoothServiceRemoteCharacteristicReadValueParams();
            _message.characteristicInstanceId = characteristicInstanceId;
            // The callback fires only if a type-6 reply passes the forwarder's header check and
            // decodes cleanly.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_CHARACTERISTIC_READ_VALUE_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteCharacteristicWriteValue(String characteristicInstanceId, byte[] value,
                WebBluetoothService.RemoteCharacteristicWriteValueResponse callback) {
            WebBluetoothServiceRemoteCharacteristicWriteValueParams _message = new WebBluetoothServiceRemoteCharacteristicWriteValueParams();
            _message.characteristicInstanceId = characteristicInstanceId;
            _message.value = value;
            // The write request expects a reply carrying only a result code, which the type-7
            // forwarder delivers.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_CHARACTERISTIC_WRITE_VALUE_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteCharacteristicStartNotifications(String characteristicInstanceId,
                WebBluetoothService.RemoteCharacteristicStartNotificationsResponse callback) {
            WebBluetoothServiceRemoteCharacteristicStartNotificationsParams _message = new WebBluetoothServiceRemoteCharacteristicStartNotificationsParams();
            _message.characteristicInstanceId = characteristicInstanceId;
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_CHARACTERISTIC_START_NOTIFICATIONS_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteCharacteristicStopNotifications(String characteristicInstanceId,
                WebBluetoothService.RemoteCharacteristicStopNotificationsResponse callback) {
            WebBluetoothServiceRemoteCharacteristicStopNotificationsParams _message = new WebBluetoothServiceRemoteCharacteristicStopNotificationsParams();
            _message.characteristicInstanceId = characteristicInstanceId;
            // Sent as two-way even though the reply carries no data; the callback only signals
            // that the stop was handled.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_CHARACTERISTIC_STOP_NOTIFICATIONS_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteCharacteristicGetDescriptors(String characteristicsInstanceId, int quantity,
                Uuid descriptorUuid, WebBluetoothService.RemoteCharacteristicGetDescriptorsResponse callback) {
            WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams _message = new WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams();
            _message.characteristicsInstanceId = characteristicsInstanceId;
            _message.quantity = quantity;
            _message.descriptorUuid = descriptorUuid;
            // Same pattern as the other queries: quantity and an optional uuid go out, and the
            // descriptors array comes back through the type-10 forwarder.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_CHARACTERISTIC_GET_DESCRIPTORS_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteDescriptorReadValue(String descriptorInstanceId,
                WebBluetoothService.RemoteDescriptorReadValueResponse callback) {
            WebBluetoothServiceRemoteDescriptorReadValueParams _message = new WebBluetoothServiceRemoteDescriptorReadValueParams();
            _message.descriptorInstanceId = descriptorInstanceId;
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_DESCRIPTOR_READ_VALUE_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteDescriptorReadValueResponseParamsForwardToCallback(callback));
        }


        @Override
        public void remoteDescriptorWriteValue(String descriptorInstanceId, byte[] value,
                WebBluetoothService.RemoteDescriptorWriteValueResponse callback) {
            WebBluetoothServiceRemoteDescriptorWriteValueParams _message = new WebBluetoothServiceRemoteDescriptorWriteValueParams();
            _message.descriptorInstanceId = descriptorInstanceId;
            _message.value = value;
            // Last two-way method, ordinal 12; its forwarder expects a reply holding only a result
            // code.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(
                                    REMOTE_DESCRIPTOR_WRITE_VALUE_ORDINAL,
                                    MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG,
                                    0)),
                    new WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsForwardToCallback(callback));
        }
    }


    /**
     * Server-side dispatcher. It decodes each incoming message by ordinal and calls the matching
     * method on the implementation from getImpl(), on the same thread and before returning.
     */
    static final class Stub
            extends
                Interface.Stub<WebBluetoothService> {
        Stub(Core core, WebBluetoothService impl) {
            super(core, impl);
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                MessageHeader header =  messageWithHeader.getHeader();
                // Only headers matching MessageHeader.NO_FLAG pass, so messages that expect a
                // response are refused here and must arrive through acceptWithResponder.
                if (!header.validateHeader(MessageHeader.NO_FLAG)) {
                    return false;
                }
                // Handles the two one-way methods and the run-or-close-pipe control message; every
                // other type returns false.
                switch(header.getType()) {

                    case SET_CLIENT_ORDINAL:
                    {
                        WebBluetoothServiceSetClientParams data =
                                WebBluetoothServiceSetClientParams.deserialize(messageWithHeader.getPayload());
                        // The implementation is called directly with the decoded field, and true
                        // is returned once it returns.
                        getImpl().setClient(data.client);
                        return true;
                    }

                    case REMOTE_SERVER_DISCONNECT_ORDINAL:
                    {
                        WebBluetoothServiceRemoteServerDisconnectParams data =
                                WebBluetoothServiceRemoteServerDisconnectParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteServerDisconnect(data.deviceId);
                        return true;
                    }


                    // Interface-control message, handled by the shared helper with this
                    // interface's MANAGER instead of being passed to the implementation.
                    case org.chromium.mojo.bindings.interfacecontrol.InterfaceControlMessagesConstants.RUN_OR_CLOSE_PIPE_MESSAGE_ID:
                        return org.chromium.mojo.bindings.InterfaceControlMessagesHelper.handleRunOrClosePipe(
                                WebBluetoothService_Internal.MANAGER, messageWithHeader);
                    // Unknown types, including two-way ordinals sent without the response flag,
                    // are rejected by returning false.
                    default:
                        return false;
                }
            } catch (DeserializationException e) {
                // A decoding failure is printed to standard error and reported as false; the
                // implementation is not called for that message.
                System.err.println(e.toString());
                return false;
            }
        }

        /**
         * Handles messages that expect a reply. receiver is where the reply will be written, and
         * each case wraps it, together with the request id, in a method-specific ProxyToResponder.
         */
        @Override
        public boolean acceptWithResponder(
                Message message, MessageReceiver receiver) {
            try {
                ServiceMessage messageWithHeader = message.asServiceMessage();
                MessageHeader header =  messageWithHeader.getHeader();
                // Only headers matching MESSAGE_EXPECTS_RESPONSE_FLAG pass, so one-way messages
                // sent through this path return false.
                if (!header.validateHeader(MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG)) {
                    return false;
                }
                // Covers the eleven two-way methods and the run control message. setClient and
                // remoteServerDisconnect have no case, so they return false here.
                switch(header.getType()) {

                    case REQUEST_DEVICE_ORDINAL:
                    {
                        WebBluetoothServiceRequestDeviceParams data =
                                WebBluetoothServiceRequestDeviceParams.deserialize(messageWithHeader.getPayload());
                        // The responder is built before the implementation runs and carries
                        // header.getRequestId(). The implementation answers by calling it, and
                        // nothing here waits for that call.
                        getImpl().requestDevice(data.options,
                        new WebBluetoothServiceRequestDeviceResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_SERVER_CONNECT_ORDINAL:
                    {
                        WebBluetoothServiceRemoteServerConnectParams data =
                                WebBluetoothServiceRemoteServerConnectParams.deserialize(messageWithHeader.getPayload());
                        // The connect responder writes its reply as type 2 with this request id,
                        // which is what the caller's forwarder validates.
                        getImpl().remoteServerConnect(data.deviceId,
                        new WebBluetoothServiceRemoteServerConnectResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_SERVER_GET_PRIMARY_SERVICES_ORDINAL:
                    {
                        WebBluetoothServiceRemoteServerGetPrimaryServicesParams data =
                                WebBluetoothServiceRemoteServerGetPrimaryServicesParams.deserialize(messageWithHeader.getPayload());
                        // All three decoded fields, including a possibly null servicesUuid, are
                        // passed straight to the implementation.
                        getImpl().remoteServerGetPrimaryServices(data.deviceId, data.quantity, data.servicesUuid,
                        new WebBluetoothServiceRemoteServerGetPrimaryServicesResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_SERVICE_GET_CHARACTERISTICS_ORDINAL:
                    {
                        WebBluetoothServiceRemoteServiceGetCharacteristicsParams data =
                                WebBluetoothServiceRemoteServiceGetCharacteristicsParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteServiceGetCharacteristics(data.serviceInstanceId, data.quantity, data.characteristicsUuid,
                        new WebBluetoothServiceRemoteServiceGetCharacteristicsResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_CHARACTERISTIC_READ_VALUE_ORDINAL:
                    {
                        WebBluetoothServiceRemoteCharacteristicReadValueParams data =
                                WebBluetoothServiceRemoteCharacteristicReadValueParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteCharacteristicReadValue(data.characteristicInstanceId,
                        new WebBluetoothServiceRemoteCharacteristicReadValueResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_CHARACTERISTIC_WRITE_VALUE_ORDINAL:
                    {
                        WebBluetoothServiceRemoteCharacteristicWriteValueParams data =
                                WebBluetoothServiceRemoteCharacteristicWriteValueParams.deserialize(messageWithHeader.getPayload());
                        // data.value is passed exactly as decoded, possibly as a zero-length
                        // array.
                        getImpl().remoteCharacteristicWriteValue(data.characteristicInstanceId, data.value,
                        new WebBluetoothServiceRemoteCharacteristicWriteValueResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_CHARACTERISTIC_START_NOTIFICATIONS_ORDINAL:
                    {
                        WebBluetoothServiceRemoteCharacteristicStartNotificationsParams data =
                                WebBluetoothServiceRemoteCharacteristicStartNotificationsParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteCharacteristicStartNotifications(data.characteristicInstanceId,
                        new WebBluetoothServiceRemoteCharacteristicStartNotificationsResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_CHARACTERISTIC_STOP_NOTIFICATIONS_ORDINAL:
                    {
                        WebBluetoothServiceRemoteCharacteristicStopNotificationsParams data =
                                WebBluetoothServiceRemoteCharacteristicStopNotificationsParams.deserialize(messageWithHeader.getPayload());
                        // The stop responder sends an empty reply; the implementation signals
                        // completion by calling it with no arguments.
                        getImpl().remoteCharacteristicStopNotifications(data.characteristicInstanceId,
                        new WebBluetoothServiceRemoteCharacteristicStopNotificationsResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_CHARACTERISTIC_GET_DESCRIPTORS_ORDINAL:
                    {
                        WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams data =
                                WebBluetoothServiceRemoteCharacteristicGetDescriptorsParams.deserialize(messageWithHeader.getPayload());
                        // characteristicsInstanceId, quantity and the optional descriptorUuid
                        // reach the implementation in the same order as the params fields.
                        getImpl().remoteCharacteristicGetDescriptors(data.characteristicsInstanceId, data.quantity, data.descriptorUuid,
                        new WebBluetoothServiceRemoteCharacteristicGetDescriptorsResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_DESCRIPTOR_READ_VALUE_ORDINAL:
                    {
                        WebBluetoothServiceRemoteDescriptorReadValueParams data =
                                WebBluetoothServiceRemoteDescriptorReadValueParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteDescriptorReadValue(data.descriptorInstanceId,
                        new WebBluetoothServiceRemoteDescriptorReadValueResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    case REMOTE_DESCRIPTOR_WRITE_VALUE_ORDINAL:
                    {
                        WebBluetoothServiceRemoteDescriptorWriteValueParams data =
                                WebBluetoothServiceRemoteDescriptorWriteValueParams.deserialize(messageWithHeader.getPayload());
                        getImpl().remoteDescriptorWriteValue(data.descriptorInstanceId, data.value,
                        new WebBluetoothServiceRemoteDescriptorWriteValueResponseParamsProxyToResponder(
                                getCore(),
                                receiver,
                                header.getRequestId()));
                        return true;
                    }


                    // Run control message, handled by the shared helper with the core, this
                    // interface's MANAGER and the reply receiver, without involving the
                    // implementation.
                    case org.chromium.mojo.bindings.interfacecontrol.InterfaceControlMessagesConstants.RUN_MESSAGE_ID:
                        return org.chromium.mojo.bindings.InterfaceControlMessagesHelper.handleRun(getCore(),
                                WebBluetoothService_Internal.MANAGER, messageWithHeader, receiver);
                    default:
                        return false;
                }
            } catch (DeserializationException e) {
                // As in accept: the exception text goes to standard error, no responder is
                // created, and false is returned.
                System.err.println(e.toString());
                return false;
            }
        }
    }
}
