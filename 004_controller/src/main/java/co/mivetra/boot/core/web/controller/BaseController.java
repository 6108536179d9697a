/*
 * Gives controllers access to the current servlet request, response and session, plus helpers that
 * read parameters, attributes and the body and that write text, JSON, HTML, zip archives or images
 * to the response. Every accessor fetches the request again from Spring's thread-bound
 * RequestContextHolder, so these methods work only on a thread that is serving a request. Each
 * output method closes the writer or stream it uses, so it finishes the response.
 */
package co.mivetra.boot.core.web.controller;

import co.mivetra.boot.common.tools.IpTools;
import co.mivetra.boot.common.tools.JsonTools;
import co.mivetra.boot.common.tools.StringTools;
import co.mivetra.boot.common.tools.ZipTools;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseController {

  private Logger log = LoggerFactory.getLogger(BaseController.class);

  public HttpServletRequest getRequest() {
    // Outside a request thread getRequestAttributes() returns null and this line throws a
    // NullPointerException.
    return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
  }

  public HttpSession getSession() {
    // getSession() creates a session when none exists, so getSessionAttr and setSessionAttr may
    // start one.
    return getRequest().getSession();
  }

  public HttpServletResponse getResponse() {
    return ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getResponse();
  }

  public Map<String, String[]> getParameterMap() {
    return getRequest().getParameterMap();
  }

  public String getClientAddress() {
    return IpTools.getIpAddr(this.getRequest());
  }

  public void setCharacterEncoding(String characterEncoding) {
    HttpServletRequest request = getRequest();
    try {
      // The servlet container applies this only if it is called before any parameter or body is
      // read.
      request.setCharacterEncoding(characterEncoding);
    } catch (UnsupportedEncodingException e) {
      // An unsupported name is only logged, and the request keeps its earlier encoding.
      log.error(e.getMessage(), e);
    }
  }

  /**
   * 获取参数,如果没有则返回默认值
   * 
   * @param <T>
   * @param key
   * @param defaultValue
   * @return
   */
  public <T> T getParam(String key, T defaultValue) {
    HttpServletRequest request = getRequest();
    // For a parameter sent more than once, getParameter returns only the first value; an empty
    // value is not null and goes on to conversion.
    Object value = request.getParameter(key);
    if (value == null) {
      return defaultValue;
    }
    String val = value.toString();
    // The conversion is unchecked, so a result of the wrong type only fails where the caller assigns it.
    return StringTools.coverTo(val, defaultValue);
  }

  public <T> T getAttr(String key, T defaultValue) {
    HttpServletRequest request = getRequest();
    Object value = request.getAttribute(key);
    if (value == null) {
      return defaultValue;
    }
    // Any attribute type is turned into text with toString before StringTools.coverTo converts it
    // against the default's type.
    String val = value.toString();
    return StringTools.coverTo(val, defaultValue);
  }

  @SuppressWarnings("unchecked")
  public <T> T getSessionAttr(String key) {
    if (key != null) {
      // The cast is unchecked, so a wrong type fails only where the caller assigns the result.
      return (T) getSession().getAttribute(key);
    }
    return null;
  }

  public void setSessionAttr(String key, Object val) {
    // A null value is ignored, so this method cannot be used to remove an attribute.
    if (key != null && val != null) {
      getSession().setAttribute(key, val);
    }
  }

  /**
   * 输出Json
   * 
   * @param msg
   * @throws IOException
   */
  public void outJson(Object msg) throws IOException {
    out(JsonTools.beanToJson(msg), "application/json; charset=utf-8");
  }

  /**
   * 输出String
   * 
   * @param str
   * @throws IOException
   */
  public void outString(String str) throws IOException {
    out(str, "text/plain;charset=utf-8");
  }

  /**
   * 输出HTML
   * 
   * @param str
   * @throws IOException
   */
  public void outHtml(String str) throws IOException {
    out(str, "text/html;charset=utf-8");
  }

  /**
   * 输出
   * 
   * @param msg
   * @param contentType
   * @throws IOException
   */
  public void out(Object msg, String contentType) throws IOException {
    HttpServletResponse response = getResponse();
    // The encoding must be set before getWriter is called, or the writer ignores it.
    response.setCharacterEncoding(StringTools.UTF8.name());
    response.setContentType(contentType);
    PrintWriter writer = response.getWriter();
    // print(Object) uses String.valueOf, so a null message is written as the text "null".
    writer.print(msg);
    writer.flush();
    writer.close();
  }

  /**
   * 文件输出
   * 
   * @param filename 文件名
   * @param files 文件组
   * @throws IOException
   */
  public void outZip(String filename, File... files) throws IOException {
    HttpServletResponse response = getResponse();
    OutputStream res = response.getOutputStream();
    // reset clears headers and buffered content, which is why the headers are set only after it.
    this.getResponse().reset();
    response.setHeader("Content-Disposition", "attachment;filename=" + filename);
    response.setContentType("application/zip");
    ZipOutputStream zos = new ZipOutputStream(res);
    ZipTools.write(zos, files);
    // Closing the zip stream writes the archive's central directory, without which the download is
    // not a valid zip.
    zos.close();
    res.flush();
    res.close();
  }

  /**
   * 图片输出
   * 
   * @param buffImg
   * @param imageExt 图形后缀
   * @return 是否写出成功，写出失败或没有该后缀的写出器时为false
   */
  public boolean outImage(BufferedImage buffImg, String imageExt) {
    ServletOutputStream sos = null;
    try {
      sos = this.getResponse().getOutputStream();
      // ImageIO.write returns false when no writer exists for the suffix, such as an unknown
      // format name.
      return ImageIO.write(buffImg, imageExt, sos);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return false;
    } finally {
      // Flushing and closing run on failure too, and a failure here is only logged.
      try {
        if (sos != null) {
          sos.flush();
          sos.close();
        }
      } catch (IOException e) {
        log.error(e.getMessage(), e);
      }
    }
  }

  /**
   * 获取 RequestBody
   * 
   */
  public String requestBody(HttpServletRequest request) throws IOException {
    // The body is decoded as UTF-8 whatever charset the request declares.
    BufferedReader br = new BufferedReader(new InputStreamReader(request.getInputStream(), StringTools.UTF8));
    StringBuilder sb = new StringBuilder();
    char[] buffer = new char[1024];
    int length;
    // Reads characters rather than lines, so line breaks are kept as sent.
    while ((length = br.read(buffer)) != -1) {
      sb.append(buffer, 0, length);
    }
    return sb.toString();
  }
}
