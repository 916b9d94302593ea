/*
 * Names the file where each of the kernel's parameter sets is stored and declares the calls that
 * write and read them back. Each of the six card-scheme parameter classes, the terminal
 * configuration and the terminal info has one save and one matching get. The AID, CAPK,
 * exception-file and revocation lists also have a delete. All twelve paths are built on one
 * folder, and each set has its own file name.
 */
package com.bw.jni;

import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.TerminalInfoKernel;
import com.tormerix.utils.GlobalTransData;

/**
 * The contactless kernel's parameter store: each parameter set in its own file (hex TLV lines) in the
 * folder bwkernel of the app's own files, which other apps can't write. The service manager's init sets the
 * app's context before the kernel library loads, and so before anything reads these paths.
 */
public interface ILoadParam {

	/**
	 * FOLDER is not a compile-time constant, so it is computed when the interface is first
	 * initialised, which happens on the first read of any path here. mContext must already be set
	 * at that point, or initialisation fails. The value then stays fixed for the life of the
	 * process.
	 */
	String FOLDER = GlobalTransData.getInstance().mContext.getFilesDir().getPath() + "/bwkernel/";
	String QVSDC_FILE_PATH_NAME = FOLDER + "qvsdc.ini";
	String QUICS_FILE_PATH_NAME = FOLDER + "quics.ini";
	String AMEX_FILE_PATH_NAME = FOLDER + "amex.ini";
	String MASTRT_FILE_PATH_NAME = FOLDER + "mastrt.ini";
	String DISCOVER_FILE_PATH_NAME = FOLDER + "discover.ini";
	String MIR_FILE_PATH_NAME = FOLDER + "mir.ini";
	String TERMINAL_INFO_FILE_PATH_NAME = FOLDER + "terminal_info.ini";
	String CONFIG_FILE_PATH_NAME = FOLDER + "config.ini";
	String AID_FILE_PATH_NAME = FOLDER + "aid.ini";
	String CAPK_FILE_PATH_NAME = FOLDER + "capk.ini";
	String EXP_FILE_FILE_PATH_NAME = FOLDER + "exception_file.ini";
	String PKI_REVO_FILE_PATH_NAME = FOLDER + "pki_revocation.ini";

	/**
	 * Each set is written by its Save method and read by the matching get. A new parameter set
	 * therefore needs a pair of methods here and a path above.
	 */
	int SaveMirParam(MirParameter parameter);

	MirParameter getMirParameter();

	int SaveMastrtParam(MastrtParameter parameter);

	MastrtParameter getMastrtParameter();

	int SaveDiscoverParam(DiscoverParameter parameter);

	DiscoverParameter getDiscoverParameter();

	int SaveQvsdcParam(QvsdcParameter parameter);

	QvsdcParameter getQvsdcParameter();

	int SaveQuicsParam(QuicsParameter parameter);

	QuicsParameter getQuicsParameter();

	int SaveAmexParam(AmexParameter parameter);

	AmexParameter getAmexParameter();

	AidListKernel getAidLoadParam();

	int DeleteAidLoadParam();

	int SaveAidLoadParam(AidListKernel kernel);

	CapkListKernel getCapkLoadParam();

	int DeleteCapkLoadParam();

	int SaveCapkLoadParam(CapkListKernel kernel);

	ExceptionFileListKernel getExceptionFileLoadParam();

	int DeleteExceptionFileParam();

	int SaveExceptionFileLoadParam(ExceptionFileListKernel kernel);

	RevocationIPKListKernel getRevocationIPKLoadParam();

	int DeleteRevocationIPKLoadParam();

	int SaveRevocationIPKLoadParam(RevocationIPKListKernel kernel);

	int SaveConfigKernel(ConfigKernel kernel);

	ConfigKernel getConfigKernel();

	int SaveTerminalInfo(TerminalInfoKernel kernel);

	TerminalInfoKernel getTerminalInfo();
}
