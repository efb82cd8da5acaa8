// 前端源码打包的基础配置
module.exports = {
	packageJsDirName: '${packageJsDirName}',
	packageJsFileName: '${packageJsFileName}',
	sourcePath: '${sourcePath}',
	rootDir: __dirname + '/../..${relattivePath}'
};
