// 前端开发时的配置
module.exports = {
	sourceDir: __dirname + '/../..${relattivePath}/${relativeSourceDir}'
};
