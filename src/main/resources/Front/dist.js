// 前端发布时的配置
module.exports = {
	sourceDir: __dirname + '/../..${relattivePath}/${relativeSourceDir}',
	distDir: __dirname + '/../..${relattivePath}/dist'
};
