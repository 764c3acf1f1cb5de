/*
 * nativewhisp: state shared by the library's C files.
 */
#ifndef WHISP_CORE_H
#define WHISP_CORE_H

/* The host's package name, given by whisp.putpackagename. */
extern char whisp_package_name[256];

/* The folder of the images, given by imageWhisp.SetPath. */
extern char whisp_image_path[1024];

#endif
