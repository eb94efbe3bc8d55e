package io.leaf.core.user.domain.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class User extends GeneratedMessageLite<User, User.Builder> implements MessageLiteOrBuilder {
    private static final User DEFAULT_INSTANCE = new User();
    public static final int CHECKSUM_FIELD_NUMBER = 2;
    public static final int IDENTIFIERFORVENDOR_FIELD_NUMBER = 1;
    private static volatile Parser<User> PARSER = null;
    private String checksum_ = "";
    private String identifierForVendor_ = "";

    static {
        GeneratedMessageLite.registerDefaultInstance(User.class, DEFAULT_INSTANCE);
    }

    private User() {
    }

    private void clearChecksum() {
        this.checksum_ = getDefaultInstance().getChecksum();
    }

    private void clearIdentifierForVendor() {
        this.identifierForVendor_ = getDefaultInstance().getIdentifierForVendor();
    }

    public static User getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static User parseDelimitedFrom(InputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static User parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Parser<User> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setChecksum(String value) {
        value.getClass();
        this.checksum_ = value;
    }

    private void setChecksumBytes(ByteString value) {
        value.getClass();
        checkByteStringIsUtf8(value);
        this.checksum_ = value.toStringUtf8();
    }

    private void setIdentifierForVendor(String value) {
        value.getClass();
        this.identifierForVendor_ = value;
    }

    private void setIdentifierForVendorBytes(ByteString value) {
        value.getClass();
        checkByteStringIsUtf8(value);
        this.identifierForVendor_ = value.toStringUtf8();
    }

    public static Builder newBuilder(User prototype) {
        return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static User parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static User parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new User();
            case NEW_BUILDER:
                return new Builder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001Ȉ\u0002Ȉ", new Object[]{"identifierForVendor_", "checksum_"});
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<User> parser = PARSER;
                if (parser == null) {
                    synchronized (User.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public String getChecksum() {
        return this.checksum_;
    }

    public ByteString getChecksumBytes() {
        return ByteString.copyFromUtf8(this.checksum_);
    }

    public String getIdentifierForVendor() {
        return this.identifierForVendor_;
    }

    public ByteString getIdentifierForVendorBytes() {
        return ByteString.copyFromUtf8(this.identifierForVendor_);
    }

    public static User parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static User parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static User parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static User parseFrom(CodedInputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static User parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static User parseFrom(InputStream input) throws IOException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static User parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static User parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static final class Builder extends GeneratedMessageLite.Builder<User, Builder> implements MessageLiteOrBuilder {
        private Builder() {
            super(User.DEFAULT_INSTANCE);
        }

        public Builder setChecksum(String value) {
            copyOnWrite();
            this.instance.setChecksum(value);
            return this;
        }

        public Builder setIdentifierForVendor(String value) {
            copyOnWrite();
            this.instance.setIdentifierForVendor(value);
            return this;
        }
    }
}
