/*
 * Stand-in for the app's native PDF engine (the JNI library "pdf-document-jni" behind
 * com.teldetor.mobile.PdfDocumentNative, which cannot be had). It opens a PDF, gives its page
 * count and page sizes, and renders a page at a scale into ARGB pixels; Debian's libpoppler-cpp
 * does the work. A document is read into memory when opened, so a file received again under the
 * same name does not change a document already open.
 */
#include <jni.h>

#include <poppler-document.h>
#include <poppler-image.h>
#include <poppler-page.h>
#include <poppler-page-renderer.h>

#include <algorithm>
#include <cstring>
#include <fstream>
#include <iterator>
#include <memory>

namespace {

poppler::page *createPage(jlong document, jint page)
{
    poppler::document *doc = reinterpret_cast<poppler::document *>(document);
    if (doc == nullptr || page < 0 || page >= doc->pages())
        return nullptr;
    return doc->create_page(page);
}

/* Page size in points, as the page is shown (its rotation applied) */
bool pageSize(const poppler::page &page, double &width, double &height)
{
    poppler::rectf rect = page.page_rect(poppler::crop_box);
    width = rect.width();
    height = rect.height();
    if (page.orientation() == poppler::page::landscape || page.orientation() == poppler::page::seascape)
        std::swap(width, height);
    return width > 0 && height > 0;
}

}

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_teldetor_mobile_PdfDocumentNative_nativeOpen(JNIEnv *env, jobject, jstring filename)
{
    const char *path = env->GetStringUTFChars(filename, nullptr);
    std::ifstream file(path, std::ios::binary);
    env->ReleaseStringUTFChars(filename, path);
    if (!file)
        return 0;
    poppler::byte_array data((std::istreambuf_iterator<char>(file)), std::istreambuf_iterator<char>());
    poppler::document *doc = poppler::document::load_from_data(&data);
    if (doc != nullptr && doc->is_locked()) {
        delete doc;
        doc = nullptr;
    }
    return reinterpret_cast<jlong>(doc);
}

JNIEXPORT jint JNICALL
Java_com_teldetor_mobile_PdfDocumentNative_nativeGetPageCount(JNIEnv *, jobject, jlong document)
{
    return reinterpret_cast<poppler::document *>(document)->pages();
}

JNIEXPORT jboolean JNICALL
Java_com_teldetor_mobile_PdfDocumentNative_nativeGetPageSize(JNIEnv *env, jobject, jlong document, jint page, jfloatArray size)
{
    std::unique_ptr<poppler::page> p(createPage(document, page));
    double width, height;
    if (!p || env->GetArrayLength(size) < 2 || !pageSize(*p, width, height))
        return JNI_FALSE;
    jfloat values[2] = { (jfloat) width, (jfloat) height };
    env->SetFloatArrayRegion(size, 0, 2, values);
    return JNI_TRUE;
}

/* Renders the top-left width x height pixels of the page at 72 * scale dpi into pixels (ARGB, by rows) */
JNIEXPORT jboolean JNICALL
Java_com_teldetor_mobile_PdfDocumentNative_nativeRenderPage(JNIEnv *env, jobject, jlong document, jint page, jfloat scale,
                                                            jintArray pixels, jint width, jint height)
{
    std::unique_ptr<poppler::page> p(createPage(document, page));
    if (!p || width <= 0 || height <= 0 || scale <= 0 || env->GetArrayLength(pixels) < (jlong) width * height)
        return JNI_FALSE;
    poppler::page_renderer renderer;
    renderer.set_image_format(poppler::image::format_argb32);
    renderer.set_render_hints(poppler::page_renderer::antialiasing | poppler::page_renderer::text_antialiasing);
    poppler::image image = renderer.render_page(p.get(), 72.0 * scale, 72.0 * scale, 0, 0, width, height);
    if (!image.is_valid())
        return JNI_FALSE;
    /* format_argb32 holds one native-endian 0xAARRGGBB word per pixel, as a Java int */
    jint rows = std::min(height, (jint) image.height());
    jint columns = std::min(width, (jint) image.width());
    jint *out = (jint *) env->GetPrimitiveArrayCritical(pixels, nullptr);
    if (out == nullptr)
        return JNI_FALSE;
    for (jint y = 0; y < height; y++) {
        jint *row = out + (size_t) y * width;
        if (y < rows)
            std::memcpy(row, image.const_data() + (size_t) y * image.bytes_per_row(), (size_t) columns * 4);
        for (jint x = (y < rows ? columns : 0); x < width; x++)
            row[x] = (jint) 0xffffffff;
    }
    env->ReleasePrimitiveArrayCritical(pixels, out, 0);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_teldetor_mobile_PdfDocumentNative_nativeClose(JNIEnv *, jobject, jlong document)
{
    delete reinterpret_cast<poppler::document *>(document);
}

}
