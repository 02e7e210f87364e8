/*
 * Holds one protocol frame: its type, declared body length, optional id and body, and the
 * ByteBuffer they travel in. For sending, the (type, text, id) constructor encodes the text and id
 * and assembles a read-only frame. On receipt, ByteBufferFactory fills the fields through the
 * setters and reads from the buffer made by resetByteBuffer(). A frame is a type byte and a
 * four-byte length in byteOrder. Request types other than LOGIN then add an id-length byte. The
 * body follows, and for those same types the id comes last.
 */
package com.lanlevio.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * IM自定义通讯协议处理类
 */
public class MessagesHandler implements Comparable<MessagesHandler> {

  /**
   * Each read fills a fresh buffer of this size, so one read brings at most 2048 bytes.
   */
  public static final int READ_BUFFER_SIZE = 2048; // 默认读缓冲的大小

  // 消息头字节长度
  public static final int HEADER_LENGHT = 5;

  private byte[] id;
  /**
   * Cast from the id's length, so an id over 127 bytes gives a negative count, which the parser
   * rejects.
   */
  private byte idLength;
  private byte[] body;
  private MessagesResponceCallback callback; // 消息回调处理
  private boolean isEach;

  private String charset = "utf-8"; // 默认编码UTF-8
  private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN; // 大小端定义，默认大端
  private ByteBuffer buffer;
  private int length;
  private MessagesType type = MessagesType.UNKNOWN;

  public MessagesHandler() {
    super();
  }

  public MessagesHandler(ByteBuffer buffer) {
    this();
    if (buffer != null) {
      this.buffer = buffer;
    } else {
      resetByteBuffer();
    }
  }

  public MessagesHandler(MessagesType type) {
    this();
    if (type != null) {
      this.type = type;
    }
  }

  public MessagesHandler(MessagesType type, String string, String id)
      throws UnsupportedEncodingException {
    this(type);
    assembleByteBufferByString(string, id);
  }

  /**
   * Compares the other's buffer against this one, so the sign is the reverse of comparing this one
   * with the other.
   */
  @Override
  public int compareTo(MessagesHandler other) {
    if (other != null) {
      ByteBuffer buffer = other.getByteBuffer();
      // A handler without a buffer sorts after one with a buffer.
      if (buffer != null) {
        return this.buffer == null ? 1 : buffer.compareTo(this.buffer);
      } else if (this.buffer != null) {
        return -1;
      }
    }
    return 0;
  }

  private ByteBuffer assembleByteBufferByString(String string, String id)
      throws UnsupportedEncodingException {
    // Text and id are encoded with charset, still utf-8 because the constructor sets nothing
    // before this.
    this.id = id == null ? null : id.getBytes(charset);
    this.buffer = assembleByteBuffer(string == null ? null : string.getBytes(charset), this.id);
    return buffer;
  }

  public ByteBuffer resetByteBuffer() {
    buffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
    return buffer;
  }

  public ByteBuffer assembleByteBuffer(byte[] bytes, byte[] id) {
    length = bytes == null ? 0 : bytes.length;
    idLength = (byte) (id == null ? 0 : id.length);
    body = bytes;
    int size;
    if (type.isNeedResponseTypeButNoLogin()) {
      // Example: a P2P frame with a 3-byte body and a 2-byte id takes 5 + 3 + 1 + 2 = 11 bytes.
      size = HEADER_LENGHT + length + 1 + idLength;
    } else {
      size = HEADER_LENGHT + length;
    }
    ByteBuffer buffer = ByteBuffer.allocate(size);
    ((Buffer) buffer).clear();
    // Set before putInt so the length is written in byteOrder.
    buffer.order(byteOrder);
    buffer.put(type.value);
    buffer.putInt(length);
    // The id's length is always written for these types, 0 without an id, as size counts it.
    if (type.isNeedResponseTypeButNoLogin()) {
      buffer.put(idLength);
    }
    if (body != null) {
      buffer.put(body);
    }
    if (type.isNeedResponseTypeButNoLogin() && this.id != null) {
      buffer.put(this.id);
    }
    // The read-only view keeps its position at the end, so readyRead() must rewind it before the
    // frame is written.
    this.buffer = buffer.asReadOnlyBuffer();
    return this.buffer;
  }

  // 在IO读写OP前必须调用
  public void readyRead() {
    if (buffer != null) {
      ((Buffer) buffer).position(0);
      ((Buffer) buffer).limit(buffer.capacity());
    }
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  public byte[] getId() {
    return id;
  }

  public void setId(byte[] id) {
    this.id = id;
  }

  public byte[] getBody() {
    return body;
  }

  public void setBody(byte[] body) {
    this.body = body;
  }

  public void setBuffer(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public void setByteOrder(ByteOrder byteOrder) {
    this.byteOrder = byteOrder;
  }

  public void setType(MessagesType type) {
    this.type = type;
  }

  public MessagesType getType() {
    return type;
  }

  public String getCharset() {
    return charset;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public ByteOrder getByteOrder() {
    return byteOrder;
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }

  public MessagesResponceCallback getCallback() {
    return callback;
  }

  public void setCallback(MessagesResponceCallback callback) {
    this.callback = callback;
  }

  public boolean isEach() {
    return isEach;
  }

  public void setIdLength(byte idLength) {
    this.idLength = idLength;
  }

  public byte getIdLength() {
    return idLength;
  }

}
